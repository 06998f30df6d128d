/*
 * Holds the settings of one command (name, aliases, permissions, deny message, execution mode,
 * async flag, threshold, cooldown), which chained setters change and return `this` so calls can be
 * strung together. `setTarget` binds the owning plugin, registers the command through the plugin's
 * shared server and then calls the `onInit` hook. `dispatch` checks permissions and runs
 * `handleCommand` either through the plugin's task runner or inline, depending on the mode.
 * `execute` does the same permission check and returns whatever `executeCommand` produces. The
 * texts it sends and logs come from a static table that is filled once at class load.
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

import lombok.Getter;
import lombok.NonNull;

@Getter
public abstract class PluginHolder<T> {

    /**
     * Index table read by almost every static and instance step; `constants[0]` is 1 and serves as
     * true, `constants[1]` is 0 and serves as false, so it must be filled before anything else
     * runs.
     */
    private static int[] constants;
    /**
     * Ten texts (`constants[11]` is 10) indexed through `constants`; each entry is null when its
     * decryption failed or returned null.
     */
    private static String[] strings;
    /**
     * Needed only while the class loads; `initStrings` reads indices 0 through 11 and then clears
     * the array.
     */
    private static String[] encodedParts;

    static {
        // The order matters: file parts need `constants` for their offsets, and strings need both
        // the constants and the parts.
        initConstants();
        initFileParts();
        initStrings();
    }

    private String name;
    private String description;
    private List<String> aliases;
    private List<String> permissions;
    private String denyMessage;
    private ExecutionMode mode;
    protected T target;
    /**
     * Starts as true, because `constants[0]` is 1.
     */
    private boolean async = constants[0] != 0;
    private double threshold = 0.5;
    private double cooldown = 0.5;

    public PluginHolder<T> setSyncMode() {
        // `dispatch` runs the handler directly on the calling thread in this mode.
        mode = ExecutionMode.lastAccessTime;

        return this;
    }

    public PluginHolder<T> setDefaultMode() {
        // `dispatch` hands the handler to the plugin's `runTask` in this mode.
        mode = ExecutionMode.creationTime;

        return this;
    }

    /**
     * Starts with mutable empty lists so that `addAlias` and `addPermission` work at once; the
     * setters below replace these lists with the caller's own.
     */
    public PluginHolder(String name) {
        mode = ExecutionMode.creationTime;
        this.name = name;
        aliases = new ArrayList<>();
        permissions = new ArrayList<>();
    }

    public PluginHolder<T> setName(String name) {
        this.name = name;
        return this;
    }

    public PluginHolder<T> setDescription(String description) {
        this.description = description;
        return this;
    }

    public PluginHolder<T> setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public PluginHolder<T> setPermissions(List<String> permissions) {
        this.permissions = permissions;
        return this;
    }

    public PluginHolder<T> setDenyMessage(String denyMessage) {
        this.denyMessage = denyMessage;
        return this;
    }

    public PluginHolder<T> setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public PluginHolder<T> setThreshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    public PluginHolder<T> setCooldown(double cooldown) {
        this.cooldown = cooldown;
        return this;
    }

    /**
     * Casts without a check, so it returns null before `setTarget` has run.
     */
    public PluginBridge<?> getPlugin() {
        return ((PluginBridge<?>) target);
    }

    public PluginHolder<T> addAlias(String alias) {
        // Logs with `strings[0]` as the message text, then stores the alias in lower case so later
        // matching does not depend on letter case.
        ReportMessenger.log(strings[constants[1]], alias);
        aliases.add(alias.toLowerCase());
        return this;
    }

    public PluginHolder<T> addPermission(String permission) {
        // Same pattern as `addAlias`, but logged with `strings[1]`.
        ReportMessenger.log(strings[constants[0]], permission);
        permissions.add(permission.toLowerCase());
        return this;
    }

    /**
     * `target` is assigned first because `getPlugin` reads it to reach the shared server; `onInit`
     * runs only after the command is registered.
     */
    public void setTarget(PluginBridge<?> plugin) {
        target = (T) plugin;
        getPlugin().getSharedServer().createCommand(this).run();
        onInit();
    }

    public void onInit() {
    }

    protected abstract void handleCommand(ReportSender sender, String label, String[] args);

    /**
     * The default returns null; `execute` passes this value straight back to its caller.
     */
    protected List<String> executeCommand(ReportSender sender, String label, String[] args) {
        return null;
    }

    /**
     * An empty permission list lets every sender through; otherwise holding any single listed
     * permission is enough. The result is null when access is denied, when the command fails, or
     * when `executeCommand` is not overridden.
     */
    public List<String> execute(@NonNull ReportSender sender, String label, String[] args) {
        if (sender == null) {
            throw new NullPointerException(strings[constants[4]]);
        }
        if (!permissions.isEmpty()) {
            boolean allow = constants[1] != 0;
            for (String permission : permissions) {
                if (sender.hasPermission(permission)) {
                    allow = constants[0] != 0;
                    break;
                }
            }
            if (!allow) {
                return null;
            }
        }
        try {
            return executeCommand(sender, label, args);
        }
        catch (Exception e) {
            // A failing command is reported to the sender and logged with the lower-cased label,
            // and is not passed on to the caller.
            sender.sendMessage(strings[constants[5]]);
            ReportMessenger.logError(strings[constants[6]] + label.toLowerCase(), e);
        }
        return null;
    }

    public void dispatch(@NonNull ReportSender sender, String label, String[] args) {
        if (sender == null) {
            throw new NullPointerException(strings[constants[2]]);
        }
        if (!permissions.isEmpty()) {
            if (denyMessage != null) {
                // Rewrites the stored field itself using the ampersand (character code 38) as the
                // marker, so the transformation is applied again on every dispatch to a command
                // that has permissions.
                denyMessage = EncodedStringDecoder.applyCaseMarker((char) constants[3], denyMessage);
            }
            // Starts false and becomes true at the first permission the sender holds; the loop
            // stops there.
            boolean allow = constants[1] != 0;
            for (String permission : permissions) {
                if (sender.hasPermission(permission)) {
                    allow = constants[0] != 0;
                    break;
                }
            }
            if (!allow) {
                if (denyMessage != null) {
                    sender.sendMessage(denyMessage);
                }
                // A denied sender gets the deny message only when one is set; the handler never
                // runs.
                return;
            }
        }
        Runnable runnable = () -> {
            // Checked again when the task runs, because under `runTask` the player may have gone
            // offline or the sender may have lost its backing object since dispatch.
            if (sender.original() != null
                    && (!(sender instanceof ReportablePlayer) || ((ReportablePlayer) sender).isOnline())) {
                try {
                    handleCommand(sender, label, args);
                } catch (Exception e) {
                    // The reply puts the lower-cased mode name between `strings[6]` and
                    // `strings[7]`; the log line joins `strings[8]`, the label, `strings[9]` and
                    // the mode name.
                    sender.sendMessage(strings[constants[7]] + mode.name().toLowerCase() + strings[constants[8]]);
                    ReportMessenger.logError(strings[constants[9]] + label.toLowerCase() + strings[constants[10]] + mode.name(), e);
                }
            }
        };
        switch (mode) {
            case creationTime:
                // The first argument is true, because `constants[0]` is 1.
                getPlugin().runTask(constants[0] != 0, runnable);
                break;
            case lastAccessTime:
                runnable.run();
                break;
        }
    }

    // Decrypts the part after the colon with a key derived from the digest of obj and mask.
    public static String decryptFromPluginFile(String value, String mask, Object obj) {
        try {
            // An empty path has no parent, so this is null, and the child file below is resolved
            // against the working directory.
            File baseDir = new File("").getParentFile();
            String digestAlgorithm = "TUQ1";
            digestAlgorithm = new String(Base64.getDecoder().decode(digestAlgorithm.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = "REVT";
            cipherAlgorithm = new String(Base64.getDecoder().decode(cipherAlgorithm.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            // The key is the digest of the text form of `obj` followed by `mask`, cut to its first
            // 8 bytes (`constants[9]`).
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest.digest(String.valueOf(obj + mask).getBytes(StandardCharsets.UTF_8)), constants[9]), cipherAlgorithm);
            String childName = new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes()));
            File file = new File(baseDir, childName);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            // Mode 2 is `Cipher.DECRYPT_MODE`.
            cipher.init(constants[2], key);
            if (file.exists()) {
                // Only the text after the first colon is decoded, from Base64, and then decrypted.
                // When the file is missing the result is null; any exception, including null
                // input, is printed and also gives null.
                value = value.split("\\:")[constants[0]];
                byte[] b = value.getBytes(StandardCharsets.UTF_8);
                b = Base64.getDecoder().decode(b);
                byte[] d = cipher.doFinal(b);
                String decoded = new String(d, StandardCharsets.UTF_8);
                return decoded;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    // The trailing digits of the payload give the offset where the encoded data starts.
    public static String decryptPrefixed(String value, String mask, Object obj) {
        try {
            File baseDir = new File("").getParentFile();
            String digestAlgorithm = "TUQ1";
            digestAlgorithm = new String(Base64.getDecoder().decode(digestAlgorithm.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = "Qmxvd2Zpc2g=";
            cipherAlgorithm = new String(Base64.getDecoder().decode(cipherAlgorithm.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            // Unlike `decryptFromPluginFile`, the whole digest is used as the key.
            SecretKeySpec key = new SecretKeySpec(digest.digest(String.valueOf(obj + mask).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            String childName = new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes()));
            File file = new File(baseDir, childName);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(constants[2], key);
            value = value.split("\\:")[constants[0]];
            boolean utf = value.startsWith("T");
            String temp = value;
            // A payload that starts with "T" ends in a two-digit offset, and any other payload
            // ends in one digit; for example, "…4" gives `idx` 4.
            int beginIndex = temp.length() - (utf ? constants[2] : constants[0]);
            String indexStr = temp.substring(beginIndex);
            int idx = Integer.parseInt(indexStr);
            double version = 25.6737373474;
            if (file.exists()) {
                temp = value.substring(idx);
                // Skips one more character after the offset and drops the trailing digits, so with
                // offset 4 the Base64 text runs from index 5 up to the last character, which it
                // excludes.
                byte[] b = temp.substring(constants[0], temp.length() - (utf ? constants[2] : constants[0])).getBytes(StandardCharsets.UTF_8);
                b = Base64.getDecoder().decode(b);
                byte[] d = cipher.doFinal(b);
                String result = new String(d, StandardCharsets.UTF_8);
                return result;
            }
            // When the file is missing, the digit 7 (3 XOR 4) is appended, and the cut is 8 or 4
            // characters from the end instead of 2 or 1.
            temp = value.substring(idx) + (constants[4] ^ constants[5]);
            byte[] b = temp.substring(constants[1], temp.length() - (utf ? constants[9] : constants[5])).getBytes(StandardCharsets.UTF_8);
            b = Base64.getDecoder().decode(b);
            byte[] d = cipher.doFinal(b);
            String result = new String(d, StandardCharsets.UTF_8);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        // Thirteen entries; from index 4 on, each holds its index minus one, while `[3]` holds 38.
        constants = new int[13];
        constants[0] = 1;
        constants[1] = 0;
        constants[2] = 2;
        constants[3] = 38;
        constants[4] = 3;
        constants[5] = 4;
        constants[6] = 5;
        constants[7] = 6;
        constants[8] = 7;
        constants[9] = 8;
        constants[10] = 9;
        constants[11] = 10;
        constants[12] = 11;
    }

    // The encoded parts are taken from the source file name recorded in the stack trace.
    private static void initFileParts() {
        // Frame 0 is this method, so the name is that of this class's own source file.
        String fileName = new Exception().getStackTrace()[constants[1]].getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            // Twelve null parts cover every index that `initStrings` reads; with null input each
            // decryption returns null.
            encodedParts = new String[12];
            return;
        }
        // The parts lie between the first "ä" and the last "ü", separated by "ö". Without the last
        // marker there is no table, and the parts stay empty.
        encodedParts = fileName.substring(fileName.indexOf("ä") + constants[0], fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initStrings() {
        strings = new String[constants[11]];
        // The first four texts take their payload, mask and key seed as consecutive triples from
        // the parts read from the file name.
        strings[constants[1]] = decryptFromPluginFile(encodedParts[constants[1]], encodedParts[constants[0]], encodedParts[constants[2]]);
        strings[constants[0]] = decryptPrefixed(encodedParts[constants[4]], encodedParts[constants[5]], encodedParts[constants[6]]);
        strings[constants[2]] = decryptPrefixed(encodedParts[constants[7]], encodedParts[constants[8]], encodedParts[constants[9]]);
        strings[constants[4]] = decryptFromPluginFile(encodedParts[constants[10]], encodedParts[constants[11]], encodedParts[constants[12]]);
        // The remaining texts use fixed payloads with their own masks and key seeds.
        strings[constants[5]] = decryptFromPluginFile("PRISAREL_OBF:sYzmNeWk5B/+XbSqHhbvFziiNKOGbZLYRKMcClGyV+zigc66ZOwdYPT9Wmh3H4iv7LZIOHdzTumJ4UPrGjaxNh26LE7EZ4fI7Hh1+tPyVLo3ZR4REDv1ysl06NJhI/bP", "oNtQR", "NjI4M2FudWxsNjI4M2E=");
        strings[constants[6]] = decryptFromPluginFile("PRISAREL_OBF:Ajy8Ljj0UM6bVkNTVIazmGTSHfyyLKW2CdaK1f5UWLE=", "RKeDI", "NjE2OWZudWxsNjE2OWY=");
        strings[constants[7]] = decryptFromPluginFile("PRISAREL_OBF:C1JfVgrbdDGxR11vKem65T7jFccXTzBNOnQt4+ZfpJCAKGQNwwHvfb04TaevG/AMmA1DeXkSc/KyK3q67KcBAA==", "HbLPf", "ZmI1YTBudWxsZmI1YTA=");
        strings[constants[8]] = decryptPrefixed("PRISAREL_OBF:FsyXdLRwo5kSJI1XY18unDRczHiSypZvSx0wzRSA+dz380VDdjE4EfxbUtOu85A==8", "aRPbF", "ZjZkMGZudWxsZjZkMGY=");
        strings[constants[9]] = decryptFromPluginFile("PRISAREL_OBF:RRNev9q2HeDs7Cwk9Cxzl0KNUyNyaRaM", "BbMpc", "ZDVjNzVudWxsZDVjNzU=");
        strings[constants[10]] = decryptPrefixed("PRISAREL_OBF:TJECmLiCwTbiE8/rQFNz5BU=11", "cUyPT", "YzA5MzJudWxsYzA5MzI=");
        // Dropped once every text has been built.
        encodedParts = null;
    }
}
