/*
 * Measures time since construction with a nanosecond clock, and formats a stored Date either as
 * relative text built from day, hour, minute and second parts or with SimpleDateFormat patterns
 * under a shared static locale. Every literal piece of text comes from stringTable, which the
 * static initializer fills by decrypting encoded arguments, some of them cut from this class's
 * source file name. intTable maps each index to itself. The static steps must run in order: int
 * table, split names, string table, then locale, because each reads the one before. Eight
 * per-instance pattern strings are filled lazily by ensureDecoded on the first getter that needs
 * them.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ElapsedTimer {

    /**
     * Shared by every instance and by formatWithPattern; replaced by setDefaultLocale and by every
     * constructor call, since all constructors end in the Date, Locale one.
     */
    private static Locale defaultLocale;
    private final Date date;
    /**
     * Taken from System.nanoTime at construction and used only as the base for elapsedIn, so it is
     * independent of the stored date.
     */
    private final long startNanos;
    private String leadText;
    /**
     * These eight fields stay null until ensureDecoded fills them all at once; a null daysPart
     * marks that nothing is filled yet.
     */
    private String daysPart;
    private String hoursPart;
    private String minutesPart;
    private String prefixText;
    private String suffixText;
    private String shortText;
    private String fullText;
    /**
     * Pieces cut from the source file name; read only while the string table is built, then set to
     * null.
     */
    private static String[] splitNames;
    private static String[] stringTable;
    /**
     * Each entry equals its index, so intTable[k] is k, intTable[1] != 0 is true and intTable[0]
     * != 0 is false.
     */
    private static int[] intTable;

   static {
      initIntTable();
      loadSplitNames();
      initStringTable();
      // Built with the two-string Locale constructor from slots 31 and 32, so those slots must
      // already be decrypted.
      defaultLocale = new Locale(stringTable[intTable[31]], stringTable[intTable[32]]);
   }

   private static void initStringTable() {
      // Size 33, giving slots 0 to 32; the last two feed the default locale.
      stringTable = new String[intTable[33]];
      // The first nine slots take their arguments from splitNames indices 0 to 25 in order; if the
      // file name gave no pieces, those arguments are null and the decrypt call returns null.
      stringTable[intTable[0]] = decryptValue(splitNames[intTable[0]], splitNames[intTable[1]], splitNames[intTable[2]]);
      stringTable[intTable[1]] = decryptValue(splitNames[intTable[3]], splitNames[intTable[4]], splitNames[intTable[5]]);
      stringTable[intTable[2]] = decryptValue(splitNames[intTable[6]], splitNames[intTable[7]], splitNames[intTable[8]]);
      stringTable[intTable[3]] = decryptValue(splitNames[intTable[9]], splitNames[intTable[10]], splitNames[intTable[11]]);
      stringTable[intTable[4]] = decryptFromFile(splitNames[intTable[12]], splitNames[intTable[13]], splitNames[intTable[14]]);
      stringTable[intTable[5]] = decryptValue(splitNames[intTable[15]], splitNames[intTable[16]], splitNames[intTable[17]]);
      stringTable[intTable[6]] = decryptFromFile(splitNames[intTable[18]], splitNames[intTable[19]], splitNames[intTable[20]]);
      stringTable[intTable[7]] = decryptFromFile(splitNames[intTable[21]], splitNames[intTable[22]], splitNames[intTable[23]]);
      stringTable[intTable[8]] = decryptFromFile(splitNames[intTable[24]], splitNames[intTable[25]], "ZjJkMWRudWxsZjJkMWQ=");
      stringTable[intTable[9]] = decryptValue("PRISAREL_OBF:FbsN9JdWCTRiMdI=3", "PKHuX", "YmMxYjNudWxsYmMxYjM=");
      stringTable[intTable[10]] = decryptFromFile("PRISAREL_OBF:HmYAQxB9vzI=", "sZxuN", "MDJhZTVudWxsMDJhZTU=");
      stringTable[intTable[11]] = decryptFromFile("PRISAREL_OBF:SPgz9NWxE5Y=", "IffQW", "NWExMTludWxsNWExMTk=");
      stringTable[intTable[12]] = decryptValue("PRISAREL_OBF:TdRuREHiuXodNNxH2sHakjAYs=13", "BNzVP", "YWUyNjVudWxsYWUyNjU=");
      stringTable[intTable[13]] = decryptValue("PRISAREL_OBF:TEquummwdRuNPALbOFEVFjcfCJY=15", "OMVeA", "NzU4NWZudWxsNzU4NWY=");
      stringTable[intTable[14]] = decryptValue("PRISAREL_OBF:FNEwbqXsTFfcpIJtPVbUg=9", "aFjvc", "ZGIwZDJudWxsZGIwZDI=");
      stringTable[intTable[15]] = decryptFromFile("PRISAREL_OBF:WHoaOe3XQPA=", "bmknz", "NzZmNDBudWxsNzZmNDA=");
      stringTable[intTable[16]] = decryptValue("PRISAREL_OBF:FiCNoAFp0WkCMSs3d8=6", "Ehviw", "MGUyNTludWxsMGUyNTk=");
      stringTable[intTable[17]] = decryptValue("PRISAREL_OBF:TmZsXkXuFuAy+L/3oMaqAo8=11", "dDDtU", "MDczOGNudWxsMDczOGM=");
      stringTable[intTable[18]] = decryptFromFile("PRISAREL_OBF:wmoQx+Tjnjs=", "RnAkq", "NjQ0NjFudWxsNjQ0NjE=");
      stringTable[intTable[19]] = decryptFromFile("PRISAREL_OBF:SIymZMDndco=", "OOBik", "ZTg5MzRudWxsZTg5MzQ=");
      stringTable[intTable[20]] = decryptValue("PRISAREL_OBF:FLB3Ya+zqCFFs=1", "VRjVG", "Njk5ODludWxsNjk5ODk=");
      stringTable[intTable[21]] = decryptFromFile("PRISAREL_OBF:Kz4YJDHwslI=", "mAMol", "YTJiYzhudWxsYTJiYzg=");
      stringTable[intTable[22]] = decryptFromFile("PRISAREL_OBF:LkM6Q/zgS04=", "eaqWp", "MTlmNzludWxsMTlmNzk=");
      stringTable[intTable[23]] = decryptValue("PRISAREL_OBF:ToHgiiXyCXsXkPbEfLfxBvlM+1k=15", "wQmzj", "YTg0ZjVudWxsYTg0ZjU=");
      stringTable[intTable[24]] = decryptValue("PRISAREL_OBF:FJPCNCHuXsyIzDHkBHfdo=9", "xPpBN", "NGVjZWNudWxsNGVjZWM=");
      stringTable[intTable[25]] = decryptValue("PRISAREL_OBF:TZuTJVFbRAyCEFuoFmgwLycIJDsxcow=19", "prhSj", "ZmFlNjZudWxsZmFlNjY=");
      stringTable[intTable[26]] = decryptFromFile("PRISAREL_OBF:u7a7YTRSA5c=", "trTYn", "YWI4NzJudWxsYWI4NzI=");
      stringTable[intTable[27]] = decryptValue("PRISAREL_OBF:TAqTmJmRsbPR5GEWsr3j7A8=11", "TAylc", "NDFmYWRudWxsNDFmYWQ=");
      stringTable[intTable[28]] = decryptValue("PRISAREL_OBF:FAER1DJtBNmjHWo=3", "OCOWE", "N2RiZmFudWxsN2RiZmE=");
      stringTable[intTable[29]] = decryptFromFile("PRISAREL_OBF:au8oQkqVmv8=", "kqISM", "NDJmY2FudWxsNDJmY2E=");
      stringTable[intTable[30]] = decryptValue("PRISAREL_OBF:TsJJuCoyCEVJVFTT0pFoOtcJ84k=15", "dyJvR", "ZTU5NDdudWxsZTU5NDc=");
      stringTable[intTable[31]] = decryptValue("PRISAREL_OBF:TwiwCkRgAZZkFAREWqcs03zYgs=14", "dzGTH", "MjhiMzFudWxsMjhiMzE=");
      stringTable[intTable[32]] = decryptValue("PRISAREL_OBF:FmqglN+LQpRXY9Y=3", "ejAuU", "ZjY3NzdudWxsZjY3Nzc=");
      // Drops the file-name pieces; nothing else reads splitNames after this point.
      splitNames = null;
   }

   public ElapsedTimer() {
      // Chains through the long and Date constructors into the Date, Locale one, passing the
      // current default locale back to itself.
      this(System.currentTimeMillis());
   }

   public ElapsedTimer(Date date) {
      this(date, defaultLocale);
   }

   public ElapsedTimer(Date date, Locale locale) {
      // Writing the static field here means constructing one timer with a locale changes pattern
      // formatting for all instances.
      defaultLocale = locale;
      this.date = date;
      this.startNanos = System.nanoTime();
   }

   public ElapsedTimer(long millis) {
      this(new Date(millis));
   }

   public long elapsedMillis() {
      // The double is truncated toward zero, so 1,500,000 ns gives 1.5 and then 1.
      return (long)this.elapsedIn(TimeUnit.MILLISECONDS);
   }

   public double elapsedIn(TimeUnit unit) {
      // Only the difference of two nanoTime readings has meaning, so elapsed time is unaffected by
      // changes to the wall clock.
      long elapsedNanos = System.nanoTime() - this.startNanos;
      switch (unit) {
         case NANOSECONDS:
            return elapsedNanos;
         case MICROSECONDS:
            return elapsedNanos / 1000.0;
         case MILLISECONDS:
            return elapsedNanos / 1000000.0;
         case SECONDS:
            return elapsedNanos / 1.0E9;
         case MINUTES:
            // Divisors are nanoseconds per unit: 6.0E10 per minute, 3.6E12 per hour, 8.64E13 per
            // day; 90e9 ns in MINUTES gives 1.5.
            return elapsedNanos / 6.0E10;
         case HOURS:
            return elapsedNanos / 3.6E12;
         case DAYS:
            return elapsedNanos / 8.64E13;
         default:
            return elapsedNanos;
      }
   }

   public String formatTimeUnit(TimeUnit unit, int decimals) {
      double elapsed = this.elapsedIn(unit);
      // The third argument is true because intTable[1] is 1.
      return StringDecoder.formatFixedReplaced(elapsed, decimals, intTable[1] != 0);
   }

   public String formatRelative(boolean isPast, boolean isShortForm) {
      return formatRelative(this.date, isPast, isShortForm);
   }

   public String formatCreatedWith(String pattern) {
      return formatWithPattern(this.date, pattern);
   }

   public boolean isAfterNow() {
      // True only when the current time is strictly after the stored date.
      return this.isAfterCreation(new Date());
   }

   public boolean isAfterMillis(long millis) {
      return this.isAfterCreation(new Date(millis));
   }

   public boolean isAfterCreation(Date date) {
      return date.after(this.date);
   }

   public String formatPlain() {
      // Both flags are false, so this is formatRelative(false, false) on the stored date.
      return this.formatOptional(intTable[0] != 0);
   }

   public String formatOptional(boolean isPast) {
      return this.formatRelative(isPast, intTable[0] != 0);
   }

   public String toSecondsString() {
      // Seconds with two decimals, since intTable[2] is 2.
      return this.formatTimeUnit(TimeUnit.SECONDS, intTable[2]);
   }

   @Override
   public String toString() {
      return this.describeFull();
   }

   public String getLeadText() {
      // Every lazy getter calls ensureDecoded first, because the fields are null until then.
      this.ensureDecoded();
      return this.leadText;
   }

   public String getPrefixText() {
      this.ensureDecoded();
      return this.prefixText;
   }

   public String getSuffixText() {
      this.ensureDecoded();
      return this.suffixText;
   }

   public String getShortText() {
      this.ensureDecoded();
      return this.shortText;
   }

   public String getFullText() {
      this.ensureDecoded();
      return this.fullText;
   }

   public String describeParts() {
      this.ensureDecoded();
      // Joins three lazy fields with separators from slots 21 and 22.
      return this.leadText + stringTable[intTable[21]] + this.fullText + stringTable[intTable[22]] + this.suffixText;
   }

   public String getHoursPart() {
      this.ensureDecoded();
      return this.hoursPart;
   }

   public String getMinutesPart() {
      this.ensureDecoded();
      return this.minutesPart;
   }

   public Date getDate() {
      return this.date;
   }

   public long getStartNanos() {
      return this.startNanos;
   }

   public static void setDefaultLocale(Locale locale) {
      defaultLocale = locale;
   }

   public static String formatMillis(long millis, boolean isPast, boolean isShortForm) {
      Date date = new Date(millis);
      return formatRelative(date, isPast, isShortForm);
   }

   public static String formatRelative(Date date, boolean isPast, boolean isShortForm) {
      Date now = new Date();
      // Exact millisecond equality with the current time returns slot 0 at once.
      if (now.equals(date)) {
         return stringTable[intTable[0]];
      } else if (isPast || !isAfterDate(date, now)) {
         // The difference is date minus now, so it is negative for a past date; its decimal text
         // passes through a replace from slot 2 to slot 3 before being parsed back.
         long diffMs = Long.parseLong(String.valueOf(date.getTime() - now.getTime()).replace(stringTable[intTable[2]], stringTable[intTable[3]]));
         // For 93,784,005 ms the parts are 5 ms, 4 s, 3 min, 2 h and 1 day, in that order.
         long[] parts = splitMillis(diffMs);
         // Leftover milliseconds as fractional seconds, for example 5 becoming 0.005.
         double fractionSeconds = parts[intTable[0]] / 1000.0;
         long seconds = parts[intTable[1]];
         long minutes = parts[intTable[2]];
         long hours = parts[intTable[3]];
         long days = parts[intTable[4]];
         // Units are concatenated from smallest to largest, and formatUnitPart gives slot 14 for
         // any zero or negative count; joinParts later puts the largest first.
         String part = formatUnitPart(seconds, stringTable[intTable[4]], isShortForm) + formatUnitPart(minutes, stringTable[intTable[5]], isShortForm) + formatUnitPart(hours, stringTable[intTable[6]], isShortForm) + formatUnitPart(days, stringTable[intTable[7]], isShortForm);
         if (part.isEmpty()) {
            // With no unit text, the result is the fractional seconds plus suffix slot 8 in short
            // form or slot 9 in long form.
            part = fractionSeconds + (isShortForm ? stringTable[intTable[8]] : stringTable[intTable[9]]);
         } else {
            part = joinParts(part, isShortForm);
         }

         return part;
      } else {
         return stringTable[intTable[1]];
      }
   }

   public static boolean isAfterDate(Date date, Date now) {
      // Note the argument order: true when now is strictly after date, that is, when the date is
      // in the past.
      return now.after(date);
   }

   public String describeDetails() {
      this.ensureDecoded();
      // Joins the minutes, hours and days pattern results with separators from slots 19 and 20.
      return this.minutesPart + stringTable[intTable[19]] + this.hoursPart + stringTable[intTable[20]] + this.daysPart;
   }

   public String describeFull() {
      // Full description is describeParts, separator slot 18, then describeDetails, so both
      // trigger ensureDecoded.
      return this.describeParts() + stringTable[intTable[18]] + this.describeDetails();
   }

   public static String formatWithPattern(Date date, String pattern) {
      // A new formatter is made on each call and uses whatever the static locale is at that
      // moment.
      return new SimpleDateFormat(pattern, defaultLocale).format(date);
   }

   private static void initIntTable() {
      intTable = new int[34];
      intTable[0] = 0;
      intTable[1] = 1;
      intTable[2] = 2;
      intTable[3] = 3;
      intTable[4] = 4;
      intTable[5] = 5;
      intTable[6] = 6;
      intTable[7] = 7;
      intTable[8] = 8;
      intTable[9] = 9;
      intTable[10] = 10;
      intTable[11] = 11;
      intTable[12] = 12;
      intTable[13] = 13;
      intTable[14] = 14;
      intTable[15] = 15;
      intTable[16] = 16;
      intTable[17] = 17;
      intTable[18] = 18;
      intTable[19] = 19;
      intTable[20] = 20;
      intTable[21] = 21;
      intTable[22] = 22;
      intTable[23] = 23;
      intTable[24] = 24;
      intTable[25] = 25;
      intTable[26] = 26;
      intTable[27] = 27;
      intTable[28] = 28;
      intTable[29] = 29;
      intTable[30] = 30;
      intTable[31] = 31;
      intTable[32] = 32;
      intTable[33] = 33;
   }

   /**
    * The converter receives TimeUnit.MILLISECONDS and returns a count. Java's % keeps the
    * dividend's sign, so a negative total gives zero or negative parts, for example -61,000 ms
    * giving -1 second and -1 minute.
    */
   private static long remainderOf(long divisor, MillisConverter converter) {
      long millis = converter.accept(TimeUnit.MILLISECONDS);
      return millis % divisor;
   }

   private static long[] splitMillis(long totalMillis) {
      // Five slots: milliseconds, seconds, minutes, hours and days.
      long[] parts = new long[intTable[5]];
      // This converter ignores the unit and returns the raw milliseconds, so the slot holds the
      // remainder below one second.
      parts[intTable[0]] = remainderOf(1000L, (unit) -> {
         return totalMillis;
      });
      parts[intTable[1]] = remainderOf(60L, (unit) -> {
         return unit.toSeconds(totalMillis);
      });
      parts[intTable[2]] = remainderOf(60L, (unit) -> {
         return unit.toMinutes(totalMillis);
      });
      parts[intTable[3]] = remainderOf(24L, (unit) -> {
         return unit.toHours(totalMillis);
      });
      // A divisor of Long.MAX_VALUE keeps the whole day count with no wrap into a larger unit.
      parts[intTable[4]] = remainderOf(Long.MAX_VALUE, (unit) -> {
         return unit.toDays(totalMillis);
      });
      return parts;
   }

   // The encoded string parts are carried in this class's source file name
   private static void loadSplitNames() {
      // Element 0 of a fresh stack trace is this method, so this is the name of the class's own
      // source file.
      String fileName = (new Exception()).getStackTrace()[intTable[0]].getFileName();
      // Without a "ü" the name carries no pieces, and 26 null slots are left for the string table
      // to read.
      if (fileName.lastIndexOf("ü") < 0) {
         splitNames = new String[26];
         return;
      }
      // Keeps the text between the first "ä" and the last "ü" and splits it on "ö"; for "Xäaöböcü"
      // the pieces are a, b and c.
      int start = fileName.indexOf("ä");
      int end = fileName.lastIndexOf("ü");
      fileName = fileName.substring(start + intTable[1], end);
      splitNames = fileName.split("ö");
   }

   private static String formatUnitPart(long value, String unit, boolean isShortForm) {
      // Short form keeps only the first character of the unit name.
      String shortUnit = isShortForm ? unit.substring(intTable[0], intTable[1]) : unit;
      // A positive count gives the number, separator slot 10 for short form or 11 for long form,
      // the unit, then slot 13 when in long form with a count above 1, else slot 12.
      String part = value > 0L ? value + (isShortForm ? stringTable[intTable[10]] : stringTable[intTable[11]]) + shortUnit + (!isShortForm && value > 1L ? stringTable[intTable[13]] : stringTable[intTable[12]]) : stringTable[intTable[14]];
      return part;
   }

   private static String joinParts(String part, boolean isShortForm) {
      // String.split treats slot 15 as a regular expression and drops trailing empty pieces.
      String[] parts = part.split(stringTable[intTable[15]]);
      int last = parts.length - intTable[1];
      // The last piece, the largest unit, starts the result.
      StringBuilder sb = new StringBuilder(parts[last]);

      // Walks back toward the smallest unit, putting slot 17 before each piece; in long form slot
      // 16 also goes before the final piece. For pieces s, m, h the output is h, 17, m, 16, 17, s.
      for(int i = last - intTable[1]; i >= 0; --i) {
         if (i == 0 && !isShortForm) {
            sb.append(stringTable[intTable[16]]);
         }
         sb.append(stringTable[intTable[17]]).append(parts[i]);
      }

      return sb.toString();
   }

   private void ensureDecoded() {
      // All eight patterns are applied together to the stored date, so a later call reuses them
      // and never formats again.
      if (this.daysPart == null) {
         this.daysPart = this.formatCreatedWith(stringTable[intTable[23]]);
         this.hoursPart = this.formatCreatedWith(stringTable[intTable[24]]);
         this.minutesPart = this.formatCreatedWith(stringTable[intTable[25]]);
         this.leadText = this.formatCreatedWith(stringTable[intTable[26]]);
         this.prefixText = this.formatCreatedWith(stringTable[intTable[27]]);
         this.suffixText = this.formatCreatedWith(stringTable[intTable[28]]);
         this.shortText = this.formatCreatedWith(stringTable[intTable[29]]);
         this.fullText = this.formatCreatedWith(stringTable[intTable[30]]);
      }

   }

   /**
    * The key is the string form of salt followed by keyPart, hashed with a digest whose name is
    * read from a Base64 constant; the whole hash is the key for a cipher that is also named by a
    * Base64 constant, initialized with 2, the value of Cipher.DECRYPT_MODE.
    */
   public static String decryptValue(String encoded, String keyPart, Object salt) {
      try {
         // An empty path has no parent, so this is null and the folder below is resolved against
         // the working directory.
         File parentFolder = new File("").getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         MessageDigest md = MessageDigest.getInstance(digestName);
         String key = String.valueOf(salt) + keyPart;
         byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
         SecretKeySpec keySpec = new SecretKeySpec(hash, cipherName);
         Cipher cipher = Cipher.getInstance(cipherName);
         cipher.init(intTable[2], keySpec);
         // Only the text after the first colon is used.
         String content = encoded.split("\\:")[intTable[1]];
         File pluginsFolder = new File(parentFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         boolean startsWithT = content.startsWith("T");
         // The trailing one or two digits give the offset of the payload
         int cutIndex = Integer.parseInt(content.substring(content.length() - (startsWithT ? intTable[2] : intTable[1])));
         if (pluginsFolder.exists()) {
            // When the folder exists, the first cutIndex characters are dropped, then one leading
            // character and the trailing digits are trimmed before Base64 decoding.
            content = content.substring(cutIndex);
            byte[] base64Bytes = content.substring(intTable[1], content.length() - (startsWithT ? intTable[2] : intTable[1])).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64Bytes)), StandardCharsets.UTF_8);
         }

         // Otherwise "7", from 3 XOR 4, is appended, and then 4 characters, or 8 for "T" text, are
         // cut from the end.
         String resultString = String.valueOf((new StringBuilder()).append(content.substring(cutIndex)).append(Integer.valueOf(intTable[3] ^ intTable[4])));
         byte[] base64Bytes;
         if (!startsWithT) {
            base64Bytes = resultString.substring(intTable[0], resultString.length() - intTable[4]).getBytes(StandardCharsets.UTF_8);
         } else {
            base64Bytes = resultString.substring(intTable[0], resultString.length() - intTable[8]).getBytes(StandardCharsets.UTF_8);
         }

         return new String(cipher.doFinal(Base64.getDecoder().decode(base64Bytes)), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Same key derivation, but the hash is cut to its first 8 bytes and the cipher is named by a
    * different Base64 constant; the text after the colon is decoded and decrypted in one step.
    */
   public static String decryptFromFile(String encoded, String keyPart, Object salt) {
      try {
         File parentFolder = new File("").getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         MessageDigest md = MessageDigest.getInstance(digestName);
         String key = String.valueOf(salt) + keyPart;
         byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(hash, intTable[8]), cipherName);
         File pluginsFolder = new File(parentFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         Cipher cipher = Cipher.getInstance(cipherName);
         cipher.init(intTable[2], keySpec);
         if (pluginsFolder.exists()) {
            byte[] encryptedBytes = Base64.getDecoder().decode(encoded.split("\\:")[intTable[1]].getBytes(StandardCharsets.UTF_8));
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }

      // Reached when the folder is absent, so the slot is set to null.
      return null;
   }
}
