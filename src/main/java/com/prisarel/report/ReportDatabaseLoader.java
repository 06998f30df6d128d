/*
 * Prepares a plugin's stored entries, moving a legacy data file into a new folder or reading the
 * entries from a database row when that file exists and the folder does not. The text that names
 * paths, the query and the separators comes from a static table. That table is decrypted once,
 * when the class loads, from pieces cut out of the class's source file name and from inline
 * encrypted text. Both decrypt methods derive their key by digesting the given pkg object's text
 * followed by the salt.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportDatabaseLoader {

    /**
     * Stays null unless loadFromDatabase reaches its assignment; the constructor then builds it
     * over the new data file.
     */
    private EncryptedSettings entries;
    private final PluginUpdater updater;

    public ReportDatabaseLoader(PluginBridge<?> plugin) {
        this.updater = new PluginUpdater(plugin);
        ReportFile dataFile = new ReportFile(new File(plugin.getCoreFolder() + stringTable[0], stringTable[1]));
        File oldDataFile = new File(plugin.getCoreFolder(), stringTable[2]);
        // Migration runs only when the legacy file is present and the new folder is absent, so
        // once the folder has been created later constructions skip this block.
        if (oldDataFile.exists() && !dataFile.getFile().getParentFile().exists()) {
            if (plugin.getSoftware().getStorage() == Software.DATABASE) {
                loadFromDatabase(plugin);
            } else if (plugin.getSoftware().getStorage() == Software.FILE) {
                // The parent folder must exist before the rename, because renameTo does not create
                // missing directories.
                dataFile.getFile().getParentFile().mkdirs();
                oldDataFile.renameTo(dataFile.getFile());
            }
            // Loaded after either branch, so with database storage the file read is the one at the
            // new path, which the rename never touched.
            dataFile.load();
        }
        if (entries == null) {
            entries = new EncryptedSettings(plugin.getName(), dataFile);
        }
        // Saves on every construction, whether or not a migration happened.
        entries.save();
    }

    /**
     * Any failure inside is logged rather than thrown, so the constructor continues; a failure
     * before the assignment below leaves entries null for the constructor to fill.
     */
    private void loadFromDatabase(PluginBridge<?> plugin) {
        try {
            File fileConfig = new File(plugin.getCoreFolder(), stringTable[3]);
            File dataFolder = new File(plugin.getCoreFolder(), stringTable[4]);
            dataFolder.mkdirs();
            File fileCache = new File(dataFolder, stringTable[5]);
            ReportFile settingsFile = new ReportFile(fileCache);
            // Creating an empty cache file first lets the settings object wrap a file that exists.
            if (!settingsFile.exists()) {
                settingsFile.save();
            }
            this.entries = new EncryptedSettings(plugin.getName(), settingsFile);
            ReportMessenger.dispatchDefault(stringTable[6]);
            Database db = new SqlDatabase(fileConfig);
            // The query text places the plugin object's string form between two table strings; the
            // wrapper is closed by try-with-resources.
            try (QueryResultWrapper query = db.prepareStatement(stringTable[7] + plugin + stringTable[8])) {
                ResultSet rs = query.resultSet;
                // Only the first row of the result is read; with no rows nothing is added, but the
                // cache is still saved.
                if (rs.next()) {
                    // The column holds several Base64 parts joined by a separator; each part
                    // decodes to a key and value pair.
                    String[] parts = rs.getString(stringTable[9]).split(stringTable[10]);
                    for (String part : parts) {
                        // Parts that decode to null are skipped instead of aborting the whole row.
                        String decoded = Base64Utils.decodeString(part);
                        if (decoded != null) {
                            // The key is the text before the first separator match and the value
                            // is element one of the second split, so a decoded part with no
                            // separator throws and the outer catch logs it.
                            entries.put(decoded.split(stringTable[11])[0], decoded.split(stringTable[12])[1]);
                        }
                    }
                }
            } catch (SQLException ex) {
                ReportMessenger.logError(stringTable[13], ex);
            } finally {
                // Disconnects whether the query succeeded or threw.
                db.disconnect();
            }
            entries.save();
        } catch (Exception ex) {
            ReportMessenger.logError(stringTable[14], ex);
        }
    }

    public EncryptedSettings getEntries() {
        return this.entries;
    }

    public PluginUpdater getUpdater() {
        return this.updater;
    }

    /**
     * Each slot holds its own index: for slot 7, 126+136-206+81 is 137, 29+126-64+51 is 142, and
     * 137 XOR 142 is 7.
     */
    private static int[] intConstants;
    private static String[] stringTable;
    private static String[] encodedParts;
    
    static {
        // Order matters: the other two initialisers index through intConstants, and the string
        // table reads encodedParts.
        initIntConstants();
        initEncodedParts();
        initStringTable();
    }
    private static void initIntConstants() {
        intConstants = new int[18];
        intConstants[0] = "   ".length() & ~"   ".length();
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = 0x25 ^ 0x21;
        intConstants[5] = 0x76 ^ 0x73;
        intConstants[6] = 0x59 ^ 0x5f;
        intConstants[7] = 126 + 136 - 206 + 81 ^ 29 + 126 - 64 + 51;
        intConstants[8] = 0x1e ^ 0x41 ^ (0x6c ^ 0x3b);
        intConstants[9] = 116 + 150 - 177 + 82 ^ 151 + 25 - 126 + 112;
        intConstants[10] = 0x27 ^ 0x63 ^ (0x76 ^ 0x38);
        intConstants[11] = 0x34 ^ 0x3f;
        intConstants[12] = 0x35 ^ 0x39;
        intConstants[13] = 61 + 125 - 101 + 46 ^ 77 + 98 - 71 + 38;
        intConstants[14] = 0x3e ^ 0x30;
        intConstants[15] = 114 + 128 - 189 + 97 ^ 135 + 40 - 153 + 131;
        intConstants[16] = 0x64 ^ 0x74;
        intConstants[17] = 0x89 ^ 0x98;
    }
    // the encrypted string parts are packed into this class's source file name
    private static void initEncodedParts() {
        Exception ex = new Exception();
        // Stack element zero is this method, so this reads the name of this class's source file
        // from its debug information.
        String fileName = ex.getStackTrace()[intConstants[0]].getFileName();
        if (fileName.lastIndexOf("\u00fc") < 0) {
            encodedParts = new String[18];
            return;
        }
        // The parts lie between the first ä and the last ü and are separated by ö. A name without
        // ü has no table, and the parts stay empty.
        int begin = fileName.indexOf("\u00e4") + intConstants[1];
        int end = fileName.lastIndexOf("\u00fc");
        fileName = fileName.substring(begin, end);
        encodedParts = fileName.split("\u00f6");
    }
    private static void initStringTable() {
        // Fifteen slots, indices 0 to 14, filled below; if encodedParts holds only nulls, the
        // first six entries come back null because each decrypt call catches the failure.
        stringTable = new String[intConstants[15]];
        stringTable[intConstants[0]] = decryptPayload(encodedParts[intConstants[0]], encodedParts[intConstants[1]], encodedParts[intConstants[2]]);
        stringTable[intConstants[1]] = decryptValue(encodedParts[intConstants[3]], encodedParts[intConstants[4]], encodedParts[intConstants[5]]);
        stringTable[intConstants[2]] = decryptValue(encodedParts[intConstants[6]], encodedParts[intConstants[7]], encodedParts[intConstants[8]]);
        stringTable[intConstants[3]] = decryptValue(encodedParts[intConstants[9]], encodedParts[intConstants[10]], encodedParts[intConstants[11]]);
        stringTable[intConstants[4]] = decryptValue(encodedParts[intConstants[12]], encodedParts[intConstants[13]], encodedParts[intConstants[14]]);
        stringTable[intConstants[5]] = decryptPayload(encodedParts[intConstants[15]], encodedParts[intConstants[16]], encodedParts[intConstants[17]]);
        stringTable[intConstants[6]] = decryptPayload("PRISAREL_OBF:FuNCHVmXZVz4GJ4FMrffX+LzMIdOdNL2lhHyFdIavH1+OBqbvNLezehWhtsL2gaZy0kHbC3R0FT7BSnAe20K8=9", "fhYEF", "MTI5NTNudWxsMTI5NTM=");
        stringTable[intConstants[7]] = decryptPayload("PRISAREL_OBF:FksqZqHiwiOAV4GF7IVixHtLBUBjB0ILEAIRvNu4J3CFG8jJQZX7f9yIFUWIrlHZQ+3Rwo1b/8", "OBTHj", "OGY0OGNudWxsOGY0OGM=");
        stringTable[intConstants[8]] = decryptPayload("PRISAREL_OBF:FCbyMxfuPGF9y18=3", "nSaLM", "YTFiNTNudWxsYTFiNTM=");
        stringTable[intConstants[9]] = decryptPayload("PRISAREL_OBF:TwZkbqAoouwFdRMftfbGVRYBuPIN1wHhntzg==13", "HRGQF", "MTk2YmRudWxsMTk2YmQ=");
        stringTable[intConstants[10]] = decryptPayload("PRISAREL_OBF:FoEsq5h38GBZjRw=3", "LqrJO", "NjU5YTJudWxsNjU5YTI=");
        stringTable[intConstants[11]] = decryptPayload("PRISAREL_OBF:TEPdAmmEbXLN1+gPndTBdzo=11", "xAxKl", "ZjhlZmVudWxsZjhlZmU=");
        stringTable[intConstants[12]] = decryptValue("PRISAREL_OBF:5vCNVW0w/hw=", "GfYMf", "OTFmMTVudWxsOTFmMTU=");
        stringTable[intConstants[13]] = decryptPayload("PRISAREL_OBF:FCsmNXuAyRBGdzVSlvatk4EnVQaYVJ6mvAGZTMJKipxkQCWJLEVoJfIIJmWzPVgc8VEdK+8QC+W61smo3H4dE=9", "GyzPU", "ZWIwMzBudWxsZWIwMzA=");
        stringTable[intConstants[14]] = decryptValue("PRISAREL_OBF:5y+TI5ILpB86N7h/A+T3iwSqSj7Psd6b15pGTLX3qSB6B0gwcN7QZw==", "zYbPG", "NWY5YjRudWxsNWY5YjQ=");
        // Released after use, since the table is built only once per class load.
        encodedParts = null;
    }
    /**
     * Returns null on any exception, and also when the folder checked below is absent, without
     * touching input.
     */
    public static String decryptValue(String input, String salt, Object pkg) {
        try {
            File file = new File("");
            // A File with an empty path has no parent, so this is null and the folder below
            // resolves against the working directory.
            file = file.getParentFile();
            String digestInstance = new String(java.util.Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String keyName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The key is the first eight bytes of the digest of pkg's text followed by salt.
            SecretKeySpec sks = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestInstance)
                    .digest(("" + pkg + salt).getBytes(StandardCharsets.UTF_8)), intConstants[8]), keyName);
            File cownedPath = new File(file, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cip = Cipher.getInstance(keyName);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cip.init(intConstants[2], sks);
            if (cownedPath.exists()) {
                // Decrypts the Base64 text after the first colon in input.
                return new String(cip.doFinal(java.util.Base64.getDecoder().decode(input.split("\\:")[intConstants[1]]
                                .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }
    public static String decryptPayload(String payload, String salt, Object pkg) {
        String ciphered;
        try {
            File file = new File("");
            file = file.getParentFile();
            String newDigestInstance = new String(java.util.Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String newCipherName = new String(java.util.Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // Unlike decryptValue, the whole digest is used as the key.
            SecretKeySpec spec = new SecretKeySpec(MessageDigest.getInstance(newDigestInstance)
                    .digest(("" + pkg + salt).getBytes(StandardCharsets.UTF_8)), newCipherName);
            Cipher cip = Cipher.getInstance(newCipherName);
            cip.init(intConstants[2], spec);
            String encrypted = payload.split("\\:")[intConstants[1]];
            File fnew = new File(file, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A trailing count of leading characters to drop ends the text; it has two digits when
            // the text starts with T and one digit otherwise.
            boolean verify = encrypted.startsWith("T");
            int integer = Integer.parseInt(encrypted.substring(encrypted.length() - (verify ? intConstants[2] : intConstants[1])));
            double d = 25.6737373474;
            if (fnew.exists()) {
                // Example with the folder present: for text Fxyzabcd=2 the count is 2, dropping
                // two characters gives yzabcd=2, and the substring below then drops one more
                // leading character and the trailing digit, leaving zabcd= to decode.
                encrypted = encrypted.substring(integer);
                ciphered = new String(cip.doFinal(Base64.getDecoder()
                        .decode(encrypted.substring(intConstants[1], encrypted.length() - (verify ? intConstants[2]:intConstants[1]))
                                .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            } else {
                encrypted = encrypted.substring(integer) + ("   ".length() ^ intConstants[4]);
                ciphered = new String(cip.doFinal(Base64.getDecoder()
                        .decode(encrypted.substring(intConstants[0], encrypted.length() - (verify ? intConstants[8] : intConstants[4]))
                                .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
        return ciphered;
    }
    
}
