package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;

/**
 * Supplies text helpers for display: progress bars, joined lists, hex numbers, capitalisation,
 * repetition, yes/no choices and number formatting. Every literal they emit comes from the strings
 * table, which the static block fills once at class load by decrypting entries, and every index or
 * threshold is looked up through the ints table. Part of the encrypted input is cut from this
 * class's source file name and the rest is written inline. Both decrypt methods return null on any
 * failure, so a failed entry is null and shows as "null" wherever a helper concatenates it.
 */
public final class StringDecoder {
    
    /**
     * Set last in the static block from strings entry 30 (ints[33] is 30); null if that entry
     * failed to decrypt.
     */
    public static final String decodedConstant;
    
    static {
        // Order matters: initParts and initStrings index through ints, and initStrings reads the
        // parts, so initInts must run first and initParts second.
        initInts();
        initParts();
        initStrings();
        decodedConstant = StringDecoder.strings[StringDecoder.ints[33]];
    }
    
    /**
     * These three fields have no initializers, so the values set by the static block above stay;
     * an initializer added here would run after the block and overwrite them.
     */
    private static int[] ints;
    private static String[] strings;
    private static String[] encodedParts;
    
    public static String progressBar(double actual, double max) {
        // Fixed width: ints[9] is 20, so this is progressBarColored with 20 cells.
        return progressBarColored(actual, max, StringDecoder.ints[9]);
    }
    
    public static String join(Collection<String> collection, String prefix) {
        // ints[0] is 0, so addAffixes is false and the elements are joined bare.
        return joinWithAffixes(collection, StringDecoder.ints[0] != 0, prefix);
    }
    
    // Decrypts the text after the colon; returns null if the encoded folder is missing or decryption fails.
    public static String decryptString(final String str, final String key, final Object k) {
        try {
            // getParentFile of the empty path is null, so the folder checked below resolves
            // against the working directory.
            final File dataFolder = new File("").getParentFile();
            // The digest and cipher names are Base64 text decoded at run time.
            final MessageDigest sha = MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // The key is the digest of k's string form followed by key, cut to 8 bytes (ints[8]);
            // a null k contributes the text "null".
            final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(sha.digest((k + key).getBytes(StandardCharsets.UTF_8)), StringDecoder.ints[8]), new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            final File backups = new File(dataFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            final Cipher cipher = Cipher.getInstance(new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // ints[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(StringDecoder.ints[2], secretKey);
            // Without that folder nothing is decrypted and the method falls through to null.
            if (backups.exists()) {
                // Only the segment after the first colon is decoded; text with no colon throws
                // ArrayIndexOutOfBoundsException, which the catch turns into null.
                return new String(cipher.doFinal(Base64.getDecoder().decode(str.split("\\:")[StringDecoder.ints[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String progressBarSized(double actual, double max, final int size, final boolean ignored) {
        // Both values truncate toward zero: actual 30, max 100, size 10 gives 3 filled cells and
        // 30 percent.
        final int progressMillimeters = (int)(actual * size / max);
        final int progressPercent = (int)(actual * 100.0 / max);
        String color;
        // Five colour bands by percent, each upper bound inclusive: up to 20, 40, 60, 80, then
        // above 80; 30 percent lands in the second band, strings entry 14.
        if (progressPercent <= StringDecoder.ints[9]) {
            color = StringDecoder.strings[StringDecoder.ints[14]];
        }
        else if (progressPercent <= StringDecoder.ints[15]) {
            color = StringDecoder.strings[StringDecoder.ints[16]];
        }
        else if (progressPercent <= StringDecoder.ints[17]) {
            color = StringDecoder.strings[StringDecoder.ints[18]];
        }
        else if (progressPercent <= StringDecoder.ints[19]) {
            color = StringDecoder.strings[StringDecoder.ints[20]];
        }
        else {
            color = StringDecoder.strings[StringDecoder.ints[21]];
        }
        // Layout is entry 18, the colour, entry 19 once per filled cell, entry 20, then entry 21
        // per empty cell; when actual exceeds max the empty count is negative and
        // StringUtils.repeat yields an empty string.
        return StringDecoder.strings[StringDecoder.ints[22]] + color + StringUtils.repeat(StringDecoder.strings[StringDecoder.ints[23]], progressMillimeters) + StringDecoder.strings[StringDecoder.ints[9]] + StringUtils.repeat(StringDecoder.strings[StringDecoder.ints[24]], size - progressMillimeters);
    }
    
    public static String capitalize(final String text) {
        // Upper-cases only the first character; an empty string throws
        // StringIndexOutOfBoundsException.
        return text.substring(StringDecoder.ints[0], StringDecoder.ints[1]).toUpperCase() + text.substring(StringDecoder.ints[1]);
    }
    
    /**
     * The last element gets prefix plus strings entry 23 in front, the second-to-last gets entry
     * 24 after it, and earlier ones get prefix in front and entry 25 after. For A, B, C the result
     * is prefix+A+e25, then B+e24, then prefix+e23+C. A single element stands alone and an empty
     * collection gives an empty string.
     */
    public static String joinWithAffixes(final Collection<String> collection, final boolean addAffixes, final String prefix) {
        final StringBuilder finalString = new StringBuilder();
        // Counts down to 0 at the last element so the branches below can tell the final two apart.
        int elements = collection.size();
        for (final String el : collection) {
            String finalElement;
            if (addAffixes) {
                // With affixes each element becomes strings entry 22, the element, then prefix.
                finalElement = StringDecoder.strings[StringDecoder.ints[25]] + el + prefix;
            }
            else {
                finalElement = el;
            }
            if (collection.size() != StringDecoder.ints[1]) {
                --elements;
            }
            String part;
            if (collection.size() == StringDecoder.ints[1]) {
                part = finalElement;
            }
            else if (elements == 0) {
                part = prefix + StringDecoder.strings[StringDecoder.ints[26]] + finalElement;
            }
            else if (elements == StringDecoder.ints[1]) {
                part = finalElement + StringDecoder.strings[StringDecoder.ints[27]];
            }
            else {
                part = prefix + finalElement + StringDecoder.strings[StringDecoder.ints[28]];
            }
            finalString.append(part);
        }
        return String.valueOf(finalString);
    }
    
    private static void initStrings() {
        // Sized to 31 (ints[34]); entries 0 to 30 are filled, one per line below, with every index
        // read through ints.
        StringDecoder.strings = new String[StringDecoder.ints[34]];
        // The first eight entries take text, key and k from the parts cut from the file name; the
        // rest use inline literals.
        StringDecoder.strings[StringDecoder.ints[0]] = decryptString(StringDecoder.encodedParts[StringDecoder.ints[0]], StringDecoder.encodedParts[StringDecoder.ints[1]], StringDecoder.encodedParts[StringDecoder.ints[2]]);
        StringDecoder.strings[StringDecoder.ints[1]] = decryptStringOffset(StringDecoder.encodedParts[StringDecoder.ints[3]], StringDecoder.encodedParts[StringDecoder.ints[4]], StringDecoder.encodedParts[StringDecoder.ints[5]]);
        StringDecoder.strings[StringDecoder.ints[2]] = decryptString(StringDecoder.encodedParts[StringDecoder.ints[6]], StringDecoder.encodedParts[StringDecoder.ints[7]], StringDecoder.encodedParts[StringDecoder.ints[8]]);
        StringDecoder.strings[StringDecoder.ints[3]] = decryptStringOffset(StringDecoder.encodedParts[StringDecoder.ints[10]], StringDecoder.encodedParts[StringDecoder.ints[11]], StringDecoder.encodedParts[StringDecoder.ints[12]]);
        StringDecoder.strings[StringDecoder.ints[4]] = decryptString(StringDecoder.encodedParts[StringDecoder.ints[13]], StringDecoder.encodedParts[StringDecoder.ints[14]], StringDecoder.encodedParts[StringDecoder.ints[16]]);
        StringDecoder.strings[StringDecoder.ints[5]] = decryptStringOffset(StringDecoder.encodedParts[StringDecoder.ints[18]], StringDecoder.encodedParts[StringDecoder.ints[20]], StringDecoder.encodedParts[StringDecoder.ints[21]]);
        StringDecoder.strings[StringDecoder.ints[6]] = decryptString(StringDecoder.encodedParts[StringDecoder.ints[22]], StringDecoder.encodedParts[StringDecoder.ints[23]], StringDecoder.encodedParts[StringDecoder.ints[9]]);
        StringDecoder.strings[StringDecoder.ints[7]] = decryptStringOffset(StringDecoder.encodedParts[StringDecoder.ints[24]], StringDecoder.encodedParts[StringDecoder.ints[25]], StringDecoder.encodedParts[StringDecoder.ints[26]]);
        StringDecoder.strings[StringDecoder.ints[8]] = decryptStringOffset("PRISAREL_OBF:FXbnLrGWVkd4z4=2", "jBaKq", "ZTg4N2NudWxsZTg4N2M=");
        StringDecoder.strings[StringDecoder.ints[10]] = decryptStringOffset("PRISAREL_OBF:TPXANquJiEHwTTRbxvTqkYvJmJQ=15", "GMHtq", "Njk0ZmZudWxsNjk0ZmY=");
        StringDecoder.strings[StringDecoder.ints[11]] = decryptString("PRISAREL_OBF:cajp/rTqtJE=", "RsAHW", "MzMzODludWxsMzMzODk=");
        StringDecoder.strings[StringDecoder.ints[12]] = decryptStringOffset("PRISAREL_OBF:FqoNPX2VI5nnm9s=3", "aofgo", "OTI0NDZudWxsOTI0NDY=");
        StringDecoder.strings[StringDecoder.ints[13]] = decryptStringOffset("PRISAREL_OBF:FgsJggkFw/lgK0mk28=6", "NEfNw", "ZjUzZjBudWxsZjUzZjA=");
        StringDecoder.strings[StringDecoder.ints[14]] = decryptStringOffset("PRISAREL_OBF:FNdFAykEiit1o9T87f0Y=8", "XHgiK", "MmM4NTBudWxsMmM4NTA=");
        StringDecoder.strings[StringDecoder.ints[16]] = decryptStringOffset("PRISAREL_OBF:FdgTJNsXyEZaViXTUD0FM=9", "aYYhd", "YTYzZmZudWxsYTYzZmY=");
        StringDecoder.strings[StringDecoder.ints[18]] = decryptStringOffset("PRISAREL_OBF:FTsHdNsLFuIg2HHII9b3s=9", "GgRFj", "MzU0MWFudWxsMzU0MWE=");
        StringDecoder.strings[StringDecoder.ints[20]] = decryptStringOffset("PRISAREL_OBF:TAXCibyyTTuuRkZ/vM01TBNm08=14", "mVETV", "NTA0ZDBudWxsNTA0ZDA=");
        StringDecoder.strings[StringDecoder.ints[21]] = decryptStringOffset("PRISAREL_OBF:FRdwJbm8FIcVuQkd64=6", "lvhbv", "ODZkN2VudWxsODZkN2U=");
        StringDecoder.strings[StringDecoder.ints[22]] = decryptString("PRISAREL_OBF:ltNWtrbFV/s=", "cTOzV", "NDYxZTBudWxsNDYxZTA=");
        StringDecoder.strings[StringDecoder.ints[23]] = decryptString("PRISAREL_OBF:gk68RJhKxCU=", "SZWXg", "MDYwMjRudWxsMDYwMjQ=");
        StringDecoder.strings[StringDecoder.ints[9]] = decryptStringOffset("PRISAREL_OBF:FHRPiSz0ycz387Ns=4", "Xmyqk", "MzVkNzZudWxsMzVkNzY=");
        StringDecoder.strings[StringDecoder.ints[24]] = decryptStringOffset("PRISAREL_OBF:FkojnXjuvAzDU=1", "dfQOj", "MzMxNTNudWxsMzMxNTM=");
        StringDecoder.strings[StringDecoder.ints[25]] = decryptStringOffset("PRISAREL_OBF:FqbFgN1RgHG72Los=4", "iKCrS", "ZGM2NjVudWxsZGM2NjU=");
        StringDecoder.strings[StringDecoder.ints[26]] = decryptString("PRISAREL_OBF:nCKODyrgSVY=", "mKTIc", "YmUyZTZudWxsYmUyZTY=");
        StringDecoder.strings[StringDecoder.ints[27]] = decryptStringOffset("PRISAREL_OBF:FLLsqCprKRIJSGrw=4", "olQfz", "NjgzMmJudWxsNjgzMmI=");
        StringDecoder.strings[StringDecoder.ints[28]] = decryptStringOffset("PRISAREL_OBF:FToYeKBGGNF+4I=2", "ZPjUn", "MTRlODZudWxsMTRlODY=");
        StringDecoder.strings[StringDecoder.ints[29]] = decryptStringOffset("PRISAREL_OBF:TRAHbqyqZLNFCVCFmNmHuZbFudYgXj8=19", "wMNPR", "MjQ2ODludWxsMjQ2ODk=");
        StringDecoder.strings[StringDecoder.ints[30]] = decryptStringOffset("PRISAREL_OBF:FywGvtK5P1yHgY=2", "cvPWe", "MDFkNDdudWxsMDFkNDc=");
        StringDecoder.strings[StringDecoder.ints[31]] = decryptStringOffset("PRISAREL_OBF:FbmC71AnMycOE=1", "YvVVA", "MzhmNWRudWxsMzhmNWQ=");
        StringDecoder.strings[StringDecoder.ints[32]] = decryptStringOffset("PRISAREL_OBF:FNwLZqPyx+HAQHlYWs=6", "DqJFe", "MTU3ZmZudWxsMTU3ZmY=");
        StringDecoder.strings[StringDecoder.ints[33]] = decryptString("PRISAREL_OBF:36d9aUAuGOE=", "oyFnG", "NDkwMjRudWxsNDkwMjQ=");
        // The parts are read only here, so the reference is dropped once every entry is built; any
        // later read of encodedParts would throw NullPointerException.
        StringDecoder.encodedParts = null;
    }
    
    public static String toHexUpper(final int number) {
        // Prefixes strings entry 0 to the upper-case hex digits: 255 gives "FF", and negatives
        // give the two's-complement form, -1 giving "FFFFFFFF".
        return StringDecoder.strings[StringDecoder.ints[0]] + Integer.toHexString(number).toUpperCase();
    }
    
    public static String repeatString(@NonNull final String text, final int count) {
        // Null text throws NullPointerException with strings entry 1 as its message; a count of 0
        // or less returns an empty string.
        if (text == null) {
            throw new NullPointerException(StringDecoder.strings[StringDecoder.ints[1]]);
        }
        final StringBuilder retval = new StringBuilder();
        for (int i = StringDecoder.ints[0]; i < count; ++i) {
            retval.append(text);
        }
        return String.valueOf(retval);
    }
    
    private static void initInts() {
        // Index-to-value table: most slots hold a small index into the other tables, while slots
        // 9, 15, 17 and 19 hold 20, 40, 60 and 80, the bar width and colour thresholds.
        StringDecoder.ints = new int[35];
        final int[] ints = StringDecoder.ints;
        ints[0] = 0;
        ints[1] = 1;
        ints[2] = 2;
        ints[3] = 3;
        ints[4] = 4;
        ints[5] = 5;
        ints[6] = 6;
        ints[7] = 7;
        ints[8] = 8;
        ints[9] = 20;
        ints[10] = 9;
        ints[11] = 10;
        ints[12] = 11;
        ints[13] = 12;
        ints[14] = 13;
        ints[15] = 40;
        ints[16] = 14;
        ints[17] = 60;
        ints[18] = 15;
        ints[19] = 80;
        ints[20] = 16;
        ints[21] = 17;
        ints[22] = 18;
        ints[23] = 19;
        ints[24] = 21;
        ints[25] = 22;
        ints[26] = 23;
        ints[27] = 24;
        ints[28] = 25;
        ints[29] = 26;
        ints[30] = 27;
        ints[31] = 28;
        ints[32] = 29;
        ints[33] = 30;
        ints[34] = 31;
    }
    
    public static String chooseText(final boolean condition, final boolean showPrefix, final String yes, final String no) {
        // With showPrefix, yes gets strings entry 28 in front and no gets entry 29; without it the
        // chosen text is returned bare.
        return showPrefix ? (condition ? (StringDecoder.strings[StringDecoder.ints[31]] + yes) : (StringDecoder.strings[StringDecoder.ints[32]] + no)) : (condition ? yes : no);
    }
    
    public static String formatFixed(final double value, final int places) {
        // The pattern is entry 2, the decimal digits of places, then entry 3; places 2 puts the
        // text "2" between them.
        return String.format(StringDecoder.strings[StringDecoder.ints[2]] + places + StringDecoder.strings[StringDecoder.ints[3]], value);
    }
    
    // The encoded parts are read from this class's source file name.
    private static void initParts() {
        final StackTraceElement[] stackTrace;
        // Frame 0 is this method, so the name is the one reported for this class. A missing last
        // "ü" means no table, and the parts stay empty. A missing "ä" starts the slice at
        // index 0.
        final String fileName = (stackTrace = new Exception().getStackTrace())[StringDecoder.ints[0]].getFileName();
        if (fileName.lastIndexOf("\u00fc") < 0) {
            // Twenty-four empty slots cover the highest part index initStrings reads, 23, so init
            // continues and those entries decrypt to null.
            encodedParts = new String[24];
            return;
        }
        final int beginIndex = fileName.indexOf("\u00e4") + StringDecoder.ints[1];
        final int endIndex = fileName.lastIndexOf("\u00fc");
        // Parts are separated by "ö"; fewer than 24 parts makes initStrings throw
        // ArrayIndexOutOfBoundsException, so class initialization fails.
        StringDecoder.encodedParts = fileName.substring(beginIndex, endIndex).split("\u00f6");
    }
    
    public static String progressBarColored(final double actual, final double max, final int size) {
        // Same truncation as progressBarSized but with no colour bands: entry 9, entry 10 per
        // filled cell, entry 11, then entry 12 per empty cell.
        final int progressMillimeters = (int)(actual * size / max);
        return StringDecoder.strings[StringDecoder.ints[10]] + StringUtils.repeat(StringDecoder.strings[StringDecoder.ints[11]], progressMillimeters) + StringDecoder.strings[StringDecoder.ints[12]] + StringUtils.repeat(StringDecoder.strings[StringDecoder.ints[13]], size - progressMillimeters);
    }
    
    public static String chooseDefault(final boolean condition) {
        // ints[1] is 1, so showPrefix is true.
        return choose(condition, StringDecoder.ints[1] != 0);
    }
    
    // Decrypts the text after the colon; its trailing digits give the offset where the payload starts.
    public static String decryptStringOffset(final String str, final String key, final Object k) {
        try {
            final File dataFolder = new File("").getParentFile();
            final MessageDigest sha = MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // Unlike decryptString, the whole digest is the key, and a different cipher name is
            // decoded.
            final SecretKeySpec secretKey = new SecretKeySpec(sha.digest((k + key).getBytes(StandardCharsets.UTF_8)), new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            final Cipher cipher = Cipher.getInstance(new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            cipher.init(StringDecoder.ints[2], secretKey);
            final String realText = str.split("\\:")[StringDecoder.ints[1]];
            final File backups = new File(dataFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A leading "T" makes the offset two trailing digits instead of one: a "T" text ending
            // in "15" gives offset 15, another text ending in "3" gives 3.
            final boolean isBackup = realText.startsWith("T");
            final int offset = Integer.parseInt(realText.substring(realText.length() - (isBackup ? StringDecoder.ints[2] : StringDecoder.ints[1])));
            if (backups.exists()) {
                // With the folder present the payload is the text from the offset, minus its first
                // character and the same one or two trailing characters.
                final String shifted = realText.substring(offset);
                return new String(cipher.doFinal(Base64.getDecoder().decode(shifted.substring(StringDecoder.ints[1], shifted.length() - (isBackup ? StringDecoder.ints[2] : StringDecoder.ints[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
            // Otherwise the digit 7 is appended, and the slice starts at the first character and
            // drops 4 characters from the end, or 8 for "T" texts.
            final String padded = realText.substring(offset) + 7;
            return new String(cipher.doFinal(Base64.getDecoder().decode(padded.substring(StringDecoder.ints[0], padded.length() - (isBackup ? StringDecoder.ints[8] : StringDecoder.ints[4])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String formatFixedReplaced(final double value, final int places, final boolean commaToDot) {
        // When commaToDot is true, each occurrence of strings entry 4 in the formatted text is
        // replaced by entry 5.
        return commaToDot ? formatFixed(value, places).replace(StringDecoder.strings[StringDecoder.ints[4]], StringDecoder.strings[StringDecoder.ints[5]]) : formatFixed(value, places);
    }
    
    public static double percentOf(final int actual, final int max) {
        // Double division: 1 of 4 gives 25.0; a max of 0 gives Infinity, or NaN when actual is
        // also 0.
        return actual * 100.0 / max;
    }
    
    public static String choose(final boolean condition, final boolean showPrefix) {
        // The yes and no texts are strings entries 26 and 27.
        return chooseText(condition, showPrefix, StringDecoder.strings[StringDecoder.ints[29]], StringDecoder.strings[StringDecoder.ints[30]]);
    }
    
    public static String formatDecimal(final double value) {
        // A new DecimalFormat is built on each call from pattern entry 6, then entry 7 is replaced
        // by entry 8 in the result.
        return new DecimalFormat(StringDecoder.strings[StringDecoder.ints[6]]).format(value).replace(StringDecoder.strings[StringDecoder.ints[7]], StringDecoder.strings[StringDecoder.ints[8]]);
    }
    
}
