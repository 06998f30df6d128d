/*
 * Keeps report statistics for one named file: per-player counts, a running total, an active flag,
 * an owner and an expiry time, stored in a ReportFile inside a subfolder of the plugin folder. The
 * constructor reads everything once into fields, and the getters answer from those fields.
 * addReport and resetExpiry write to the file, creating it first when it is missing. Every key,
 * path and separator comes from the static decodedStrings table, built at class load from
 * encodedStrings through decryptValue and decryptPayload. The static blocks run in source order
 * and each indexes through constants, so that order must be kept.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportStorage {

    /**
     * Backing file; every read in the constructor and every write below goes through it.
     */
    private final ReportFile config;
    /**
     * Case-insensitive order makes "Alex" and "alex" one key; TreeMap keeps the spelling from the
     * first put and only replaces the value afterwards.
     */
    private final TreeMap<String, Integer> reportCounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Boxed so the value can be absent; isBeforeExpiry treats null as expired.
     */
    private Long expiry;
    private String owner;
    /**
     * Loaded from the stored data line and raised by one on each addReport.
     */
    private int totalReports;
    private boolean active;

    public ReportStorage(File pluginFolder, String fileName) {
        // mkdirs creates any missing parent folders and returns false when the folder already
        // exists; that result is ignored here.
        File dataFolder = new File(pluginFolder, decodedStrings[constants[0]]);
        dataFolder.mkdirs();
        // The name is lowercased before the suffix is added, so names that differ only in case
        // share one file.
        config = new ReportFile(fileName.toLowerCase() + decodedStrings[constants[1]], dataFolder);
        // With no file, the counts stay empty, totalReports is 0, active is false, and owner and
        // expiry stay null.
        if (!config.exists()) return;

        // Map keys keep their case from the stored set, and per-player entries are looked up
        // lowercased; the map ignores case too, so getReportCount finds any case of a name.
        // Players without an entry are left out.
        for (String reportedPlayer : config.getStringSet(decodedStrings[constants[2]])) {
            if (config.hasKey(decodedStrings[constants[3]] + reportedPlayer.toLowerCase())) {
                reportCounts.put(reportedPlayer, config.getInt(decodedStrings[constants[4]] + reportedPlayer.toLowerCase()));
            }
        }

        String data = config.getString(decodedStrings[constants[5]], decodedStrings[constants[6]]);
        // The data line is parsed only when it differs from one marker value and contains a
        // separator; part 0 becomes the total, part 1 the active flag, part 2 the owner.
        if (!data.equals(decodedStrings[constants[7]]) && data.contains(decodedStrings[constants[8]])) {
            totalReports = NumberParser.parseIntDefault(data.split(decodedStrings[constants[9]])[constants[0]]);
            // Boolean.parseBoolean gives true only for "true" in any case, so any other text
            // leaves active false.
            active = Boolean.parseBoolean(data.split(decodedStrings[constants[10]])[constants[1]]);
            // The line must split into at least three parts; fewer make this index throw
            // ArrayIndexOutOfBoundsException out of the constructor.
            owner = data.split(decodedStrings[constants[11]])[constants[2]];
        }
        expiry = config.getLong(decodedStrings[constants[12]]);
    }

    public String getOwner() {
        return owner;
    }

    /**
     * True while the current time is not after the stored instant, so the expiry millisecond
     * itself still counts; expiry = now + 1000 gives true, now - 1 gives false.
     */
    public boolean isBeforeExpiry() {
        if (expiry == null) return false;
        return !new Date(System.currentTimeMillis()).after(new Date(expiry));
    }

    public void addReport(String target) {
        // A missing file is announced through ReportMessenger and saved first, so the writes below
        // go to a created file.
        if (!config.exists()) {
            ReportMessenger.sendIfHooked(decodedStrings[constants[16]] + config.getFile().getName() + decodedStrings[constants[17]]);
            config.save();
        }
        // The counts in this object are raised first, so a later call on it builds on this one.
        reportCounts.put(target, getReportCount(target) + 1);
        // Example: counts {Alex=2} and total 5, then addReport("alex") leaves Alex=3 and total 6,
        // and writes 3 under the lowercased player path.
        totalReports++;
        // The per-player path uses the lowercased name, matching the lookup in the constructor.
        config.set(decodedStrings[constants[18]] + target.toLowerCase(), getReportCount(target));
        // Rewrites the data line with the new total and the target name joined by a decoded
        // string; only these two values are written here.
        config.set(decodedStrings[constants[19]], totalReports + decodedStrings[constants[20]] + target);
        config.save();
    }

    public int getReportCount(String target) {
        // The map's comparator makes the lookup ignore case; a name with no entry gives 0.
        return reportCounts.getOrDefault(target, 0);
    }

    public int getTotalReports() {
        return totalReports;
    }

    public Set<String> getReportedPlayers() {
        // TreeMap.keySet is a live view in case-insensitive order, so removing a name through it
        // also removes that player's count.
        return reportCounts.keySet();
    }

    /**
     * Returns null when no counts were loaded. Only a strictly higher count replaces the current
     * leader, so a tie goes to the key that comes first in case-insensitive order.
     */
    public String getTopReported() {
        // Example: {Alex=3, bob=3, Cara=1} is walked as Alex, bob, Cara and returns Alex, since
        // bob only ties.
        String top = null;
        for (String key : reportCounts.keySet()) {
            if (top == null) {
                top = key;
            } else {
                if (getReportCount(top) < getReportCount(key)) {
                    top = key;
                }
            }
        }
        return top;
    }

    public boolean isActive() {
        return active;
    }

    public void delete() {
        // Removes the backing file only; the counts and flags held by this object stay as loaded.
        config.delete();
    }

    public void resetExpiry() {
        if (!config.exists()) {
            ReportMessenger.sendIfHooked(decodedStrings[constants[13]] + config.getFile().getName() + decodedStrings[constants[14]]);
            config.save();
        }
        Date date = new Date(System.currentTimeMillis());
        // Date.setMinutes rolls extra minutes into hours, so 10:50 with a count of 15 sets 65
        // minutes and lands on 11:05.
        date.setMinutes(date.getMinutes() + ReportPlugin.getCount());
        // Only the file receives the new time; the expiry field keeps its loaded value, so
        // isBeforeExpiry on this instance does not see the reset.
        config.set(decodedStrings[constants[15]], date.getTime());
        config.save();
    }

    /**
     * Identity table where constants[i] equals i for i from 0 to 25; every index and length in the
     * static setup goes through it, so it must be filled before the blocks below run.
     */
    private static int[] constants;
    static {
        initConstants();
    }

    private static void initConstants() {
        constants = new int[26];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 3;
        constants[4] = 4;
        constants[5] = 5;
        constants[6] = 6;
        constants[7] = 7;
        constants[8] = 8;
        constants[9] = 9;
        constants[10] = 10;
        constants[11] = 11;
        constants[12] = 12;
        constants[13] = 13;
        constants[14] = 14;
        constants[15] = 15;
        constants[16] = 16;
        constants[17] = 17;
        constants[18] = 18;
        constants[19] = 19;
        constants[20] = 20;
        constants[21] = 21;
        constants[22] = 22;
        constants[23] = 23;
        constants[24] = 24;
        constants[25] = 25;
    }

    private static String[] encodedStrings;
    static {
        initEncodedStrings();
    }

    // The encoded string table is carried in the source file name, between the "ä" and "ü" markers.
    private static void initEncodedStrings() {
        // Element 0 of a fresh stack trace is this method's own frame, so getFileName gives the
        // source file name recorded for this class.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Without the closing marker the table is 26 nulls; the calls below that read it then get
        // null arguments and return null.
        if (fileName.lastIndexOf("ü") < 0) {
            encodedStrings = new String[26];
            return;
        }
        // The data starts just after the first "ä" and ends before the last "ü", and its pieces
        // are separated by "ö".
        int beginIndex = fileName.indexOf("ä") + constants[1];
        int lastIndexOf = fileName.lastIndexOf("ü");
        String data = fileName.substring(beginIndex, lastIndexOf);
        encodedStrings = data.split("ö");
    }

    private static String[] decodedStrings;
    static {
        initDecodedStrings();
    }

    private static void initDecodedStrings() {
        // 21 slots. Entries 0 to 8 take their ciphertext and salt from encodedStrings, and the
        // rest use literals; each entry goes through one of the two decrypt methods.
        decodedStrings = new String[constants[21]];
        decodedStrings[constants[0]] = decryptValue(encodedStrings[constants[0]], encodedStrings[constants[1]], encodedStrings[constants[2]]);
        decodedStrings[constants[1]] = decryptPayload(encodedStrings[constants[3]], encodedStrings[constants[4]], encodedStrings[constants[5]]);
        decodedStrings[constants[2]] = decryptValue(encodedStrings[constants[6]], encodedStrings[constants[7]], encodedStrings[constants[8]]);
        decodedStrings[constants[3]] = decryptValue(encodedStrings[constants[9]], encodedStrings[constants[10]], encodedStrings[constants[11]]);
        decodedStrings[constants[4]] = decryptValue(encodedStrings[constants[12]], encodedStrings[constants[13]], encodedStrings[constants[14]]);
        decodedStrings[constants[5]] = decryptPayload(encodedStrings[constants[15]], encodedStrings[constants[16]], encodedStrings[constants[17]]);
        decodedStrings[constants[6]] = decryptPayload(encodedStrings[constants[18]], encodedStrings[constants[19]], encodedStrings[constants[20]]);
        decodedStrings[constants[7]] = decryptValue(encodedStrings[constants[21]], encodedStrings[constants[22]], encodedStrings[constants[23]]);
        decodedStrings[constants[8]] = decryptValue(encodedStrings[constants[24]], encodedStrings[constants[25]], "MTVjOWJudWxsMTVjOWI=");
        decodedStrings[constants[9]] = decryptValue("PRISAREL_OBF:lE2Y33xNze4=", "rfTFO", "NzM1MDNudWxsNzM1MDM=");
        decodedStrings[constants[10]] = decryptPayload("PRISAREL_OBF:FRVkDmB9IIcsX3o=3", "DkGrp", "MGRkYmVudWxsMGRkYmU=");
        decodedStrings[constants[11]] = decryptValue("PRISAREL_OBF:ZFeWjZl/de0=", "ErBAt", "NDJiMmNudWxsNDJiMmM=");
        decodedStrings[constants[12]] = decryptPayload("PRISAREL_OBF:FCbdAyNxcRI8QG5yXM=6", "cOUcT", "ZWQzMzJudWxsZWQzMzI=");
        decodedStrings[constants[13]] = decryptPayload("PRISAREL_OBF:TCZPqsqEdCmbTPkiPCoqu4ZE0Y5OuOLtxQNYH8lt/k115ACzBVHvKcjfeCa2eZg=19", "uFOLw",
                "NzI0M2RudWxsNzI0M2Q=");
        decodedStrings[constants[14]] = decryptPayload("PRISAREL_OBF:FgXLibmyd/PIk783hI/g=8", "MLTmJ", "NGFlNGJudWxsNGFlNGI=");
        decodedStrings[constants[15]] = decryptPayload("PRISAREL_OBF:FPoRl2OoxPt7f8=2", "MWbbH", "ZDU3ODZudWxsZDU3ODY=");
        decodedStrings[constants[16]] = decryptValue("PRISAREL_OBF:IN/QOs4mJWCfTsfhLev2ySl9Jsj+p9fbSOgt5kALsMk=", "RTOyO", "ZjE1Y2JudWxsZjE1Y2I=");
        decodedStrings[constants[17]] = decryptValue("PRISAREL_OBF:s51QcuHgAXk=", "QoCyi", "YWMxNzBudWxsYWMxNzA=");
        decodedStrings[constants[18]] = decryptPayload("PRISAREL_OBF:FXivkALZhsf1iiXpcGSC3UbPg==2", "hFfXx", "OWRlMDdudWxsOWRlMDc=");
        decodedStrings[constants[19]] = decryptPayload("PRISAREL_OBF:TAXokNyyqyRHQKZ2an+CAmY=11", "gbHtY", "Y2JjYmNudWxsY2JjYmM=");
        decodedStrings[constants[20]] = decryptPayload("PRISAREL_OBF:TRNowwmyAbRsiiClpt8yc3t6phGdq9Xa6sAHg==14", "gZpLJ", "ZDYyMTdudWxsZDYyMTc=");
        // Cleared once every entry is decoded, because only decodedStrings is read afterwards.
        encodedStrings = null;
    }

    // Decrypts only when a "plugins" folder exists in the working directory; otherwise returns null.
    public static String decryptValue(String encodedValue, String salt, Object key) {
        try {
            // new File("") has no parent, so this is null and the folder check below resolves
            // against the working directory.
            File passVerificationFolder = (new File("")).getParentFile();
            String mode = (new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            String algorithm = (new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // The key is the digest of key and salt joined as text (a null key becomes "null"),
            // cut to its first 8 bytes; both algorithm names come from Base64 literals.
            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(mode)
                    .digest((key + salt).getBytes(StandardCharsets.UTF_8)), constants[8]), algorithm);
            File pluginsFile = new File(passVerificationFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            Cipher decryptCipher = Cipher.getInstance(algorithm);
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
            String encodedPassword;
            if (pluginsFile.exists()) {
                // Only the part between the first and second colon is decoded as Base64
                // ciphertext.
                encodedPassword = encodedValue.split("\\:")[constants[1]];
                return new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedPassword.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            // Any failure, such as bad Base64 or a failed decryption, is printed and ends in a
            // null result.
            exception.printStackTrace();
        }
        return null;
    }

    // The trailing digits of the payload give how many leading characters to skip; without a
    // "plugins" folder the payload is padded and trimmed differently before decryption.
    public static String decryptPayload(String encodedValue, String salt, Object key) {
        try {
            File passVerificationFolder = (new File("")).getParentFile();
            String mode = (new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            String algorithm = (new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // Unlike decryptValue, the whole digest is used as the key, without truncation.
            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance(mode)
                    .digest((key + salt).getBytes(StandardCharsets.UTF_8)), algorithm);

            Cipher decryptCipher = Cipher.getInstance(algorithm);
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
            String password = encodedValue.split("\\:")[constants[1]];
            File pluginsFile = new File(passVerificationFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A leading "T" means the skip count is the last two characters; otherwise it is the
            // last one.
            boolean base64 = password.startsWith("T");
            int suffixStart = password.length() - (base64 ? constants[2] : constants[1]);
            String substring = password.substring(suffixStart);
            // A non-numeric tail throws NumberFormatException, which the catch below turns into
            // null.
            int skip = Integer.parseInt(substring);
            double noise = 25.6737373474;
            String dataWithoutSkip;
            int startIndex;
            int endIndex;
            byte[] targetBytes;
            if (pluginsFile.exists()) {
                // Example with the folder present: "abcdEFGH=3" has skip 3 and gives "dEFGH=3";
                // dropping one leading and one trailing character leaves "EFGH=" to decode.
                dataWithoutSkip = password.substring(skip);
                startIndex = constants[1];
                endIndex = dataWithoutSkip.length() - (base64 ? constants[2] : constants[1]);
                targetBytes = dataWithoutSkip.substring(startIndex, endIndex).getBytes(StandardCharsets.UTF_8);
                return new String(decryptCipher.doFinal(Base64.getDecoder().decode(targetBytes)), StandardCharsets.UTF_8);
            }

            // Without the folder, "7" (3 XOR 4) is appended and 8 or 4 trailing characters are cut
            // from index 0. For example, "abcdEFGH=3" becomes "dEFGH=37", which is cut to "dEFG".
            dataWithoutSkip = password.substring(skip) + (constants[3] ^ constants[4]);
            startIndex = constants[0];
            endIndex = dataWithoutSkip.length() - (base64 ? constants[8] : constants[4]);
            targetBytes = dataWithoutSkip.substring(startIndex, endIndex).getBytes(StandardCharsets.UTF_8);
            return new String(decryptCipher.doFinal(Base64.getDecoder().decode(targetBytes)), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

}
