/*
 * Wraps one file on disk as a configuration object whose parsing, saving and key lookups all go
 * through a static StorageBridge, which setAdapter must install before any name-only constructor,
 * load, save or lookup runs. Constructors resolve a File and may load it, and load keeps the
 * adapter's parsed object in value, so being loaded just means value is non-null. Mutators first
 * call save when nothing is loaded, which creates an empty file and reloads it so the adapter has
 * an object to write into. Log and exception messages come from a string table that is decrypted
 * once during static initialisation.
 */
package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public final class ReportFile extends PluginConfig implements ObjectWrapper {

    /**
     * Shared by every instance and null until setAdapter runs.
     */
    private static StorageBridge adapter;

    private final File file;
    /**
     * Parsed object from the adapter. It is null when nothing is loaded or after a successful
     * delete, and setters change it in place, with only save writing it back.
     */
    private Object value;

    public ReportFile(String name) {
        this(name, true);
    }

    public ReportFile(String name, boolean load) {
        // Resolves the name against the adapter's data folder, so setAdapter must already have
        // run.
        this(new File(adapter.getDataFolder(), name), load);
    }

    public ReportFile(File file) {
        this(file, true);
    }

    /**
     * With load false the object stays unloaded until load, createIfAbsent or a mutator's implicit
     * save.
     */
    public ReportFile(File file, boolean load) {
        this.file = file;
        if (load) {
            load();
        }
    }

    public ReportFile(String name, File folder) {
        this(name, folder, true);
    }

    public ReportFile(String name, File folder, boolean load) {
        this(new File(folder, name), load);
    }

    public static void setAdapter(StorageBridge bridge) {
        adapter = bridge;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns true only when the file was missing and was filled from the named resource. An
     * existing file is reloaded instead, replacing value, and false is returned.
     */
    public boolean createIfAbsent(String defaultFilePath) {
        if (!exists()) {
            writeContents(defaultFilePath);
            return true;
        } else {
            load();
            return false;
        }
    }

    public boolean createDefault() {
        // Uses the file's own name as the resource path: a file data/reports.yml is filled from
        // resource reports.yml.
        return createIfAbsent(file.getName());
    }

    public void writeContents(String filePath) {
        // A successful delete clears value first, and the load that follows extraction replaces
        // it.
        delete();
        file.getParentFile().mkdirs();
        FileUtils.extractResource(filePath, file);
        load();
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * Returns false both when no file exists and when the deletion is refused, leaving value
     * unchanged in both cases.
     */
    public boolean delete() {
        if (file.exists()) {
            if (file.delete()) {
                value = null;
                return true;
            }
        }
        return false;
    }

    /**
     * A missing file or an IOException leaves value as it was, so an earlier loaded object
     * survives; the failure is only logged.
     */
    public void load() {
        if (file.exists()) {
            try {
                value = adapter.readFile(file);
            } catch (IOException e) {
                ReportMessenger.logError(decodedStrings3[constants[0]] + file.getName() + decodedStrings3[constants[2]], e);
            }
        }
    }

    public boolean save() {
        try {
            // When nothing is loaded, nothing is serialised. The file is created empty
            // (createNewFile does nothing if it exists) and loaded, so value becomes what the
            // adapter parses from it.
            if (value == null) {
                file.getParentFile().mkdirs();
                file.createNewFile();
                load();
                return true;
            } else {
                adapter.saveFile(value, file);
            }
        } catch (IOException e) {
            ReportMessenger.logError(decodedStrings3[constants[1]] + file.getName(), e);
            // Only an IOException from creation or saving yields false. A failed load afterwards
            // is logged by load and still returns true.
            return false;
        }
        return true;
    }

    public boolean isLoaded() {
        return value != null;
    }

    /**
     * Checks null explicitly as well as through the annotation, with the message taken from table
     * slot 9.
     */
    public void setContents(@NonNull String contents) {
        if (contents == null) {
            throw new NullPointerException(decodedStrings3[constants[9]]);
        }
        if (!isLoaded()) {
            save();
        }
        // The header lives only in value until the next save.
        adapter.setHeader(value, contents);
    }

    public boolean hasKey(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[3]]);
        }
        // An unloaded file reports false without asking the adapter.
        return isLoaded() && adapter.hasKey(value, key);
    }

    @Override
    protected boolean hasValue(String key) {
        // Routes the superclass's lookup through hasKey, so it gets the same unloaded-means-absent
        // rule.
        return hasKey(key);
    }

    public void set(@NonNull String key, Object obj) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[4]]);
        }
        if (!isLoaded()) {
            save();
        }
        // The change lives only in value until save persists it.
        adapter.setValue(value, key, obj);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getRaw(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[7]]);
        }
        // Unlike the other getters this does not check isLoaded, so the adapter may receive a null
        // value.
        return (T) adapter.getValue(value, key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T original() {
        // The cast is unchecked, so a wrong T only fails where the caller uses the result.
        return (T) (isLoaded() ? value : null);
    }

    @Override
    public List<?> getList(String key) {
        // A fresh empty list is made per call, so callers never share a default.
        return getList(key, new ArrayList<>());
    }

    @Override
    public List<?> getList(@NonNull String key, List<?> defVal) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[5]]);
        }
        // defVal is returned unchanged when unloaded and is also handed to the adapter for a
        // missing key.
        return isLoaded() ? adapter.getObjectList(value, key, defVal) : defVal;
    }

    @Override
    public List<String> getStringList(String key) {
        return getStringList(key, new ArrayList<>());
    }

    @Override
    public List<String> getStringList(@NonNull String key, List<String> defVal) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[6]]);
        }
        return isLoaded() ? adapter.getStringList(value, key, defVal) : defVal;
    }

    public Set<String> getStringSet(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException(decodedStrings3[constants[8]]);
        }
        // An unloaded file yields a new empty HashSet rather than a shared one.
        return isLoaded() ? adapter.getKeys(value, key) : new HashSet<>();
    }

    @Override
    public String toString() {
        return decodedStrings3[constants[10]] + file + decodedStrings3[constants[11]] + adapter + (char) constants[12];
    }

    /**
     * Holds the pieces split from the source file name, only until initDecodedStrings has used
     * them.
     */
    private static String[] encodedParts2;
    private static int[] constants;
    private static String[] decodedStrings3;

    // DES decryption; the key is the first 8 bytes of MD5(packageId + salt)
    public static String decryptSimple(String str, String salt, Object packageId) {
        try {
            // An empty path has no parent, so this is null and the directory below resolves
            // against the working directory.
            File pluginsDirectory = new File("").getParentFile();
            // The algorithm names are kept in Base64 and decoded at runtime.
            String secretKeyAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            // packageId and salt are joined as strings, e.g. "ab" and "cd" give the digest of
            // "abcd", and the digest is cut to 8 bytes for the key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance(secretKeyAlgorithm)
                            .digest(String.valueOf(packageId + salt).getBytes(
                                    StandardCharsets.UTF_8)), 8), cipherAlgorithm);

            File newPluginsDirectory = new File(pluginsDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            // Index 2 holds 2, which is Cipher.DECRYPT_MODE.
            cipher.init(constants[2], secretKeySpec);
            // Decrypts only when that directory exists in the working directory; otherwise the
            // method returns null.
            if (newPluginsDirectory.exists()) {
                // Only the text after the first colon is Base64-decoded and decrypted.
                return new String(cipher.doFinal(Base64.getDecoder().decode(
                        str.split("\\:")[constants[0]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure, such as a null str, bad Base64 or wrong padding, is printed and ends in
            // null.
            e.printStackTrace();
        }
        return null;
    }

    // Blowfish decryption; the key is MD5(packageId + salt), the payload carries a trailing offset
    public static String decryptPayload(String str, String salt, Object packageId) {
        try {
            File pluginsDirectory = new File("").getParentFile();

            String secretKeyAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder()
                    .decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            // Here the full digest is the key, without truncation.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(secretKeyAlgorithm)
                    .digest(String.valueOf(packageId + salt).getBytes(StandardCharsets.UTF_8)),
                    cipherAlgorithm);

            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(constants[2], secretKeySpec);

            String[] split = str.split("\\:");
            String value = split[constants[0]];
            File newPluginsDirectory = new File(pluginsDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            {
                // A payload starting with "T" ends in a two-digit offset, others in one digit. For
                // "...==13" y is 13; for "...==3" y is 3.
                boolean startsWithT = value.startsWith("T");
                int y = Integer.parseInt(
                        value.substring(value.length() - (startsWithT ? constants[2] : constants[0])));
                double r = 25.6737373474;
                if (newPluginsDirectory.exists()) {
                    // Skips y leading characters, then the substring drops one more from the front
                    // and the trailing digits. With y = 3 that is 4 characters from the front and
                    // 1 from the end.
                    value = value.substring(y);
                    return new String(cipher.doFinal(Base64.getDecoder().decode(value
                            .substring(constants[0], value.length() - (startsWithT ? constants[2] : constants[0]))
                            .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
                } else {
                    // Without the directory the digit 7 (4 XOR 3) is appended, nothing is dropped
                    // from the front, and 8 or 4 characters are dropped from the end, so a
                    // different Base64 text is decrypted.
                    return new String(cipher.doFinal(Base64.getDecoder().decode((value.substring(y) + (constants[4] ^ constants[3]))
                            .substring(constants[1], (value.substring(y) + (constants[4] ^ constants[3])).length() -
                                    (startsWithT ? constants[8] : constants[4]))
                            .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static {
        // Order matters: the other two steps index through constants, and decoding reads the
        // encoded parts.
        initConstants();
        initEncodedParts2();
        initDecodedStrings();
    }

    private static void initConstants() {
        // Slots 0 and 1 hold each other's index, slots 2–11 hold their own, slot 12 holds 125 and
        // slots 13–17 hold 12 to 16.
        constants = new int[18];
        constants[0] = 1;
        constants[1] = 0;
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
        constants[12] = 125;
        constants[13] = 12;
        constants[14] = 13;
        constants[15] = 14;
        constants[16] = 15;
        constants[17] = 16;
    }

    // The encoded parts are carried in the source file name between 'ä' and 'ü', separated by 'ö'
    private static void initEncodedParts2() {
        // Stack element 0 is this method's own frame, so this reads this class's source file name;
        // a name without the table leaves the parts empty.
        String fileName = new Exception().getStackTrace()[constants[1]].getFileName();
        // Without the table the 17 parts stay null, so each decrypt call below fails on its null
        // input and stores null.
        if (fileName.lastIndexOf("ü") < 0) {
            encodedParts2 = new String[17];
            return;
        }
        // Takes the text between the first 'ä' and the last 'ü'. A missing 'ä' gives index -1 + 1
        // = 0, so the text is taken from the start.
        fileName = fileName.substring(fileName.indexOf("ä") + constants[0], fileName.lastIndexOf("ü"));
        // Fewer than 17 pieces makes the indexing below throw, and that fails class
        // initialisation.
        encodedParts2 = fileName.split("ö");
    }

    private static void initDecodedStrings() {
        // 12 slots, because constants[13] is 12.
        decodedStrings3 = new String[constants[13]];
        // Slots 0–5 take their text, salt and key material from pieces 0–16 in order, with slot 5
        // using a literal for its third argument. Slots 6–11 use literals throughout.
        decodedStrings3[constants[1]] = decryptSimple(encodedParts2[constants[1]],
                encodedParts2[constants[0]], encodedParts2[constants[2]]);
        decodedStrings3[constants[0]] = decryptSimple(encodedParts2[constants[3]],
                encodedParts2[constants[4]], encodedParts2[constants[5]]);
        decodedStrings3[constants[2]] = decryptSimple(encodedParts2[constants[6]],
                encodedParts2[constants[7]], encodedParts2[constants[8]]);
        decodedStrings3[constants[3]] = decryptPayload(encodedParts2[constants[9]],
                encodedParts2[constants[10]], encodedParts2[constants[11]]);
        decodedStrings3[constants[4]] = decryptPayload(encodedParts2[constants[13]],
                encodedParts2[constants[14]], encodedParts2[constants[15]]);
        decodedStrings3[constants[5]] = decryptPayload(encodedParts2[constants[16]],
                encodedParts2[constants[17]], "ZjZhY2FudWxsZjZhY2E=");
        decodedStrings3[constants[6]] = decryptSimple(
                "PRISAREL_OBF:6nxwlJdRUmN3TwtZAKeNOlhWp0TT3QtT/xirAWgfVnDH28LCIZc0Pg==", "YTXkz",
                "NmU5MGRudWxsNmU5MGQ=");
        decodedStrings3[constants[7]] = decryptPayload(
                "PRISAREL_OBF:TAPEwJPPXbgsZiIutzCgM/BU4owewFaLvPnLohJdU+wTPUnEDfKt9Rzs/kMRNWcaSPng==13",
                "cdGwI", "NWExZTludWxsNWExZTk=");
        decodedStrings3[constants[8]] = decryptPayload(
                "PRISAREL_OBF:FkVm7OhYijfmEysQR9x5gpy9uVaGHTHVeQ3mT7VGoKLEiuLsNq7DTgi6pw==3", "PxfBG",
                "NzRjZThudWxsNzRjZTg=");
        decodedStrings3[constants[9]] = decryptPayload(
                "PRISAREL_OBF:FwkuukHCTN32P50vyBJpt+UBt0cCBD7L8QPHnENZ1ZV4fZ7KucZ7TguzXeGOtH0Q==9", "mNRlk",
                "M2VkOGFudWxsM2VkOGE=");
        decodedStrings3[constants[10]] = decryptPayload(
                "PRISAREL_OBF:TLyoJXdwiVwyFkwx5/B4clkafIZBIwNE/IDg==13", "jTVgc", "YWFiYmFudWxsYWFiYmE=");
        decodedStrings3[constants[11]] = decryptSimple("PRISAREL_OBF:th23udYNCW2jsrr9/Punxw==",
                "IfbrC", "ZWFkZTFudWxsZWFkZTE=");
        // The pieces are dropped once used, and the decoded strings stay fixed for the life of the
        // class.
        encodedParts2 = null;
    }

}
