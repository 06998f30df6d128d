/*
 * Starts the report plugin. A static initializer builds an index table, splits key material out of
 * a stack-frame file name, and decrypts a table of message and setting strings. enablePlugin then
 * prints those strings, loads the report data file and registers commands and listeners. Report
 * state (count, entries, ready) lives in static fields that initReports fills and static getters
 * expose. Both decryptors key their cipher from a digest of seed followed by salt, and they return
 * null on any exception.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportPlugin
extends PluginDelegate {
    /**
     * Holds the report count. The static block first sets it to constants[5], and initReports then
     * replaces it with the data file's value, using that same slot as the fallback.
     */
    private static int count;
    /**
     * Shared mutable list. initReports appends to it with addAll and never clears it, so a second
     * call would duplicate the stored entries.
     */
    private static final List<String> entries = new ArrayList<String>();
    private static boolean ready = false;
    /**
     * Holds the pieces of the stack-frame file name. initStrings reads them and then sets the
     * array to null, so it is used only during class initialization.
     */
    private static String[] parts;
    /**
     * Stores the decrypted strings, sized by constants[18] and indexed through constants. A slot
     * holds null when its decryption threw or when decryptSecret found no marker directory.
     */
    private static String[] decodedStrings2;
    private static int[] constants;

    static {
        // The order here is required: every later step indexes through constants, and initStrings
        // reads parts.
        ReportPlugin.initConstants();
        ReportPlugin.readFileParts();
        ReportPlugin.initStrings();
        count = constants[5];
    }

    /**
     * Creates the data file with default contents when it is absent. It then loads the count
     * (falling back to constants[5]), appends the stored list to entries, reads the ready flag,
     * and announces the entry total between two decrypted strings. It depends on the static
     * initializer having filled decodedStrings2.
     */
    public void initReports() {
        ReportFile dataFile = new ReportFile(decodedStrings2[constants[11]]);
        if (!dataFile.exists()) {
            dataFile.writeContents(decodedStrings2[constants[12]]);
        }
        count = dataFile.getInt(decodedStrings2[constants[13]], constants[5]);
        entries.addAll(dataFile.getStringList(decodedStrings2[constants[14]]));
        ready = dataFile.getBoolean(decodedStrings2[constants[15]]);
        ReportMessenger.dispatchDefault(decodedStrings2[constants[16]] + entries.size() + decodedStrings2[constants[17]]);
    }

    private static void readFileParts() {
        // The split markers are read from the file name of a stack frame. If that name lacks "ü",
        // it carries no table and the parts stay empty.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            // These null slots give initStrings something to index. The decrypt calls on them end
            // in null instead of producing strings.
            parts = new String[15];
            return;
        }
        // Takes the text after the first "ä" (constants[1] is one character) up to the last "ü"
        // and splits it on "ö". If "ä" is missing, indexOf gives -1 and the slice starts at index
        // 0.
        parts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Decrypts a "prefix:payload" string. The payload ends with a decimal offset that is two
     * digits long when the payload starts with "T" and one digit otherwise. From that offset, one
     * leading character and the trailing digits are removed, and the remaining text is
     * base64-decoded and deciphered. When the marker directory is missing, a different tail is
     * appended and trimmed instead.
     */
    public static String decryptString(String encrypted, String salt, Object seed) {
        try {
            // new File("") has no parent, so file is null and markerFile resolves against the
            // current working directory.
            File file = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest(String.valueOf(new StringBuilder().append(seed).append(salt)).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            // constants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[2], secretKeySpec);
            String[] segments = encrypted.split("\\:");
            // Only the segment after the first colon is used. Input with no colon throws here and
            // returns null.
            String payload = segments[constants[1]];
            File markerFile = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean tagged = payload.startsWith("T");
            // Example from initStrings: the payload "TmPHV...==11" starts with "T", so the last
            // two characters "11" give an offset of 11.
            String suffix = payload.substring(payload.length() - (tagged ? constants[2] : constants[1]));
            int offset = Integer.parseInt(suffix);
            boolean markerExists = markerFile.exists();
            if (markerExists) {
                // Example: the payload "FyPXinusIsivICJtGovnL2C/gg==3" has offset 3, giving the
                // body "XinusIsivICJtGovnL2C/gg==3". Cutting one character from the front and one
                // from the back leaves "inusIsivICJtGovnL2C/gg==" for base64 decoding.
                String body = payload.substring(offset);
                int start = constants[1];
                String source = body;
                int bodyLength = source.length();
                int trailing = tagged ? constants[2] : constants[1];
                byte[] encoded = body.substring(start, bodyLength - trailing).getBytes(StandardCharsets.UTF_8);
                byte[] cipherText = Base64.getDecoder().decode(encoded);
                byte[] decryptedBytes = cipher.doFinal(cipherText);
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            // Without the marker directory, a number derived from constants[4] is appended. The
            // text is then cut from constants[0], and constants[4] or constants[8] characters are
            // dropped from the end depending on the "T" tag.
            String padded = String.valueOf(new StringBuilder().append(payload.substring(offset)).append(Integer.valueOf("   ".length() ^ constants[4])));
            int paddedStart = constants[0];
            String paddedSource = padded;
            int paddedLength = paddedSource.length();
            int trim = !tagged ? constants[4] : constants[8];
            byte[] encoded = padded.substring(paddedStart, paddedLength - trim).getBytes(StandardCharsets.UTF_8);
            byte[] cipherText = Base64.getDecoder().decode(encoded);
            byte[] decryptedBytes = cipher.doFinal(cipherText);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static int getCount() {
        return count;
    }

    /**
     * The first five slots come from parts, read in consecutive triples of text, salt and seed;
     * the rest come from inline literals. Slots filled through decryptSecret stay null whenever
     * the marker directory is absent.
     */
    private static void initStrings() {
        decodedStrings2 = new String[constants[18]];
        ReportPlugin.decodedStrings2[constants[0]] = ReportPlugin.decryptString(parts[constants[0]], parts[constants[1]], parts[constants[2]]);
        ReportPlugin.decodedStrings2[constants[1]] = ReportPlugin.decryptSecret(parts[constants[3]], parts[constants[4]], parts[constants[5]]);
        ReportPlugin.decodedStrings2[constants[2]] = ReportPlugin.decryptString(parts[constants[6]], parts[constants[7]], parts[constants[8]]);
        ReportPlugin.decodedStrings2[constants[3]] = ReportPlugin.decryptString(parts[constants[9]], parts[constants[10]], parts[constants[11]]);
        ReportPlugin.decodedStrings2[constants[4]] = ReportPlugin.decryptString(parts[constants[12]], parts[constants[13]], parts[constants[14]]);
        ReportPlugin.decodedStrings2[constants[5]] = ReportPlugin.decryptSecret("PRISAREL_OBF:m96MlmBEFxAzoMc7rh2mClMmL6IQhQuAh1HY5dGrw2Cd9Yg2RhUBMA==", "niuBl", "M2UuEuEclIbwT4TbFlA=");
        ReportPlugin.decodedStrings2[constants[6]] = ReportPlugin.decryptString("PRISAREL_OBF:TmPHVgsLCCHNHTiyZKpfzpIdOLJkql/Okl9pwefaiCmZHTiyZKpfzpIAZtabFAC2pQ==11", "YwBqL", "MGEwZjhudWxsMGEwZjg=");
        ReportPlugin.decodedStrings2[constants[7]] = ReportPlugin.decryptString("PRISAREL_OBF:FPTCAwHmAUcXu3YgU3s2+MDtf4tzP9md8Gc5xLteVV6f5CxQxccg=8", "sRhGh", "Y2ZhNWZudWxsY2ZhNWY=");
        ReportPlugin.decodedStrings2[constants[8]] = ReportPlugin.decryptString("PRISAREL_OBF:FyPXinusIsivICJtGovnL2C/gg==3", "nVLBm", "Njc1MWZudWxsNjc1MWY=");
        ReportPlugin.decodedStrings2[constants[9]] = ReportPlugin.decryptString("PRISAREL_OBF:TbuZZysLyLuyNquRTilUYB22cLI=15", "LIFEE", "YTZhODBudWxsYTZhODA=");
        ReportPlugin.decodedStrings2[constants[10]] = ReportPlugin.decryptSecret("PRISAREL_OBF:S/pTAWGkpFJdwD+eezQTLhoWvOng/pKtV8rcrRztLcM6KnAQstiY2/kJdOgB0snj", "gZhHL", "YWMyNDZudWxsYWMyNDY=");
        ReportPlugin.decodedStrings2[constants[11]] = ReportPlugin.decryptString("PRISAREL_OBF:FyHMXW25TXRrNayZ14R0WSnlw==2", "ESOqj", "ZDFhNjZudWxsZDFhNjY=");
        ReportPlugin.decodedStrings2[constants[12]] = ReportPlugin.decryptString("PRISAREL_OBF:FZTwPLLsdoL67SZ9LGcqET9huXjOZnA==8", "LDFvx", "MGMxZjhudWxsMGMxZjg=");
        ReportPlugin.decodedStrings2[constants[13]] = ReportPlugin.decryptString("PRISAREL_OBF:FPRZiC6jkr3/uF9CR1i5vCIYnsgohwwYlTIu24", "SHrdr", "M2E5MWJudWxsM2E5MWI=");
        ReportPlugin.decodedStrings2[constants[14]] = ReportPlugin.decryptString("PRISAREL_OBF:FZkwQgkntuzSLsV9Y1adRsNOsQ==3", "GaKAU", "MDgxM2VudWxsMDgxM2U=");
        ReportPlugin.decodedStrings2[constants[15]] = ReportPlugin.decryptSecret("PRISAREL_OBF:IwRuGH0S6qOzt/f5zYun/aWhBX9LwNTC4AdLoj6All0=", "kQjsT", "NWJhMzFudWxsNWJhMzE=");
        ReportPlugin.decodedStrings2[constants[16]] = ReportPlugin.decryptSecret("PRISAREL_OBF:rsbI4r/5l7Yrl6IdeLj/bVHzhhWBtR+5g/Z0FmjnReM=", "NZqvN", "ODC8DBWtvFpoCED7VEH=");
        ReportPlugin.decodedStrings2[constants[17]] = ReportPlugin.decryptString("PRISAREL_OBF:TJdVCHAXbTXyNZyb5rsf3P9hdh6KUrHrFxaMzY0/pRCaBqpC15", "DuJbk", "YWQ3MjNudWxsYWQ3MjM=");
        // Once parts is cleared, a second call would throw a NullPointerException outside any try.
        parts = null;
    }

    /**
     * Works like decryptString but with a different base64-named algorithm. It decodes the whole
     * payload after the colon with no offset or trimming, and it returns null whenever the marker
     * directory does not exist.
     */
    public static String decryptSecret(String encrypted, String salt, Object seed) {
        try {
            File file = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // Arrays.copyOf cuts the digest, or zero-pads it, to constants[8] bytes before it
            // becomes the key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(String.valueOf(new StringBuilder().append(seed).append(salt)).getBytes(StandardCharsets.UTF_8)), constants[8]), cipherAlgorithm);
            File markerFile = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(constants[2], secretKeySpec);
            if (markerFile.exists()) {
                String[] segments = encrypted.split("\\:");
                String payload = segments[constants[1]];
                byte[] encoded = payload.getBytes(StandardCharsets.UTF_8);
                byte[] cipherText = Base64.getDecoder().decode(encoded);
                byte[] decryptedBytes = cipher.doFinal(cipherText);
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            return null;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Prints banner lines, most of them behind the prefix in slot constants[0] and one with the
     * delegate's version spliced in. It then runs the delegate's load step with the prefix, loads
     * report data and registers the report command. Only on BUKKIT does it also register the head
     * menu command and an inventory listener bound to the data folder.
     */
    @Override
    public void enablePlugin() {
        // Any slot that decrypted to null is appended as the text "null".
        String prefix = decodedStrings2[constants[0]];
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[1]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[2]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[3]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[4]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[5]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[6]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[7]] + this.delegate.getVersion() + decodedStrings2[constants[8]]);
        // This single line is sent without the prefix.
        ReportMessenger.dispatchDefault(decodedStrings2[constants[9]]);
        ReportMessenger.dispatchDefault(prefix + decodedStrings2[constants[10]]);
        // constants[1] is 1, so the flag passed here is always true.
        this.delegate.getNplugin().load(prefix, constants[1] != 0);
        // Reports load after the banner, so the entry count line appears after the banner lines.
        this.initReports();
        this.delegate.registerCommands(new ReportCommand(), new PluginHolder[constants[0]]);
        if (this.delegate.getSoftware() == ServerSoftware.BUKKIT) {
            this.registerCommands(new PlayerHeadMenu(), new PluginHolder[constants[0]]);
            this.registerListeners(new ReportInventoryListener(this.getDataFolder()), new Sink[constants[0]]);
        }
    }

    /**
     * Returns the live shared list rather than a copy, so changes made by callers show up in later
     * reads.
     */
    public static List<String> getEntries() {
        return entries;
    }

    /**
     * Builds the 19-entry index table that every other method here reads, so it must run first in
     * the static block. Entries 1 to 3 are lengths of space strings (1, 2 and 3), and the rest are
     * fixed arithmetic and bitwise expressions.
     */
    private static void initConstants() {
        constants = new int[19];
        ReportPlugin.constants[0] = ((0xD9 ^ 0xAD) & ~(0xB4 ^ 0x8E)) & ((0x38 ^ 0x28) & ~(0x14 ^ 0x4A));
        ReportPlugin.constants[1] = " ".length();
        ReportPlugin.constants[2] = "  ".length();
        ReportPlugin.constants[3] = "   ".length();
        ReportPlugin.constants[4] = 0xE ^ 0xA;
        ReportPlugin.constants[5] = 96 + 61 - 138 + 113 ^ 120 + 51 - 144 + 102;
        ReportPlugin.constants[6] = 0xA1 ^ 0xB9 ^ (0x81 ^ 0x9F);
        ReportPlugin.constants[7] = 2 ^ 5;
        ReportPlugin.constants[8] = 0x1F ^ 0xF ^ (0xDD ^ 0xC5);
        ReportPlugin.constants[9] = 0x16 ^ 0x73 ^ (0xCD ^ 0xA1);
        ReportPlugin.constants[10] = 57 + 3 - -13 + 107 ^ 0 + 109 - -18 + 63;
        ReportPlugin.constants[11] = 55 + 102 - 111 + 158 ^ 137 + 145 - 124 + 41;
        ReportPlugin.constants[12] = 161 + 102 - 200 + 105 ^ 17 + 62 - -41 + 44;
        ReportPlugin.constants[13] = 0xA9 ^ 0xBC ^ (0x55 ^ 0x4D);
        ReportPlugin.constants[14] = 0x7F ^ 0x71;
        ReportPlugin.constants[15] = 0x5A ^ 0x39 ^ (0x68 ^ 0x4);
        ReportPlugin.constants[16] = 0x10 ^ 0x0;
        ReportPlugin.constants[17] = 0xC7 ^ 0xA6 ^ (0x24 ^ 0x54);
        ReportPlugin.constants[18] = 0x1A ^ 0x8;
    }
}
