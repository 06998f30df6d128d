/*
 * Downloads a new plugin jar into a staging folder and later installs it in place of the running
 * one, with a table of message and path strings decrypted once when the class loads. startDownload
 * runs downloadPlugin on a task and hands back a Promise, which is completed when the file is
 * fully written or with the exception that stopped it. updatePlugin then checks the staged file
 * against the settings' expected hash, backs up the current jar, writes the new one next to it and
 * marks the old one for deletion at exit. The volatile downloading flag is the shared state: it
 * stops a second download and stops an install while a file is still being written.
 */
package com.prisarel.report;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class PluginUpdater {

    /**
     * Supplies the context, settings, folders, messaging and task scheduling that every method
     * here goes through.
     */
    private @NonNull final PluginBridge<?> plugin;
    /**
     * Only read by updatePlugin, where true skips the confirmation check; the hash checks still
     * apply.
     */
    private boolean forceUpdate;
    /**
     * Volatile so the unlocked reads in startDownload and updatePlugin see a claim made under the
     * lock in downloadPlugin.
     */
    private volatile boolean downloading;

    public PluginUpdater(@NonNull PluginBridge<?> plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs on the task started by startDownload and settles the promise exactly once on every
     * path: exceptionally for a missing record, missing address, a too-small file or any thrown
     * exception, and empty once the file is fully written.
     */
    private void downloadPlugin(Promise promise) {
        // Checked and claimed at once, so a second download is refused while this one runs.
        synchronized (this) {
            if (downloading) {
                promise.completeExceptionally(new IllegalStateException("A download is already running"));
                return;
            }
            downloading = true;
        }

        HttpURLConnection httpConnection = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // A null context or settings is treated as having no release record, so the request is
            // never opened.
            PluginContext context = plugin.getNplugin();
            if (context == null || context.getSettings() == null) {
                promise.completeExceptionally(new IllegalStateException("No release record"));
                return;
            }
            String url = context.getSettings().getDownloadUrl();
            if (url == null) {
                promise.completeExceptionally(new IllegalStateException("No download address"));
                return;
            }

            // Started before the connection is opened, so the reported time covers connecting as
            // well as transfer.
            ElapsedTimer timer = new ElapsedTimer();
            // Serves as the read chunk size, the output buffer size and the divisor for the size
            // shown to the user.
            int bufferSize = 1024;
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            // The request header name and value are strings[49] and strings[50] from the decrypted
            // table.
            httpConnection.setRequestProperty(strings[49], strings[50]);
            httpConnection.setReadTimeout(12000);
            httpConnection.setConnectTimeout(12000);
            // Returns -1 when the server sends no length, and that case is allowed through.
            long completeFileSize = httpConnection.getContentLengthLong();
            // A known length of at most 2048 bytes is rejected: 1500 is refused, 4096 and an
            // unknown -1 both go on to download.
            if (completeFileSize != -1L && completeFileSize <= ((bufferSize * 2))) {
                String msg = strings[51] + completeFileSize + strings[52];
                promise.completeExceptionally(new Exception(msg));
                plugin.sendMessage(strings[53] + plugin.getName() + strings[54] + msg);
                return;
            }
            // The size is shown in whole kibibytes by integer division, e.g. 524288 bytes gives
            // 512; an unknown length shows strings[58] in its place.
            plugin.sendMessage(strings[55] + plugin.getName() + strings[56] + (completeFileSize != -1L ? (completeFileSize / bufferSize) + strings[57] : strings[58]) + strings[59]);
            // The staged file sits in a subfolder of the core folder and takes the plugin's name,
            // which is the same path updatePlugin looks for.
            File targetFile = new File(plugin.getCoreFolder() + strings[60], plugin.getName());
            if (targetFile.exists()) {
                plugin.sendMessage(strings[61] + plugin.getName() + strings[62]);
                // A failed delete is only reported; opening the FileOutputStream below still
                // truncates and overwrites the file.
                if (!targetFile.delete()) {
                    plugin.sendMessage(strings[63] + plugin.getName() + strings[64]);
                }
            }
            bis = new BufferedInputStream(httpConnection.getInputStream());
            fos = new FileOutputStream(targetFile);
            bos = new BufferedOutputStream(fos, bufferSize);
            byte[] buffer = new byte[bufferSize];
            int read;
            // Reads until the stream returns -1 and writes only the count actually read, so a
            // short final chunk adds no stale buffer bytes.
            while((read = bis.read(buffer, 0, buffer.length)) >= 0) {
                bos.write(buffer, 0, read);
            }

            // The file is complete and the updater free before anyone waiting on the promise runs.
            bos.close();
            // Cleared here as well as in finally, so the flag is already false when the promise
            // completes below.
            downloading = false;
            // Captured into a local so the delayed task reports the time measured now, not when it
            // runs.
            long millis = timer.elapsedMillis();
            // The report is delayed by two seconds and runs apart from this download task; the
            // promise does not wait for it.
            plugin.runTaskLater(
                    false,
                    () -> notifyDownloaded(millis, targetFile),
                    2,
                    TimeUnit.SECONDS
            );
            // Completed last, after the file is closed and the flag cleared.
            promise.completeEmpty();
        } catch (Exception e) {
            promise.completeExceptionally(e);
            plugin.sendMessage(strings[65] + plugin.getName() + strings[66] + plugin.getName());
        } finally {
            downloading = false;
            try {
                // The buffered stream is closed before the file stream it wraps, so any buffered
                // bytes reach the file first.
                if (bos != null) bos.close();
                if (bis != null) bis.close();
                if (fos != null) fos.close();
                if (httpConnection != null) httpConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the time and the file's hash; if hashing throws, a shorter message with only the time
     * is sent instead, so a hashing failure never surfaces as an exception.
     */
    private void notifyDownloaded(long millis, File targetFile) {
        try {
            plugin.sendMessage(strings[67] + plugin.getName() + strings[68] + millis + strings[69] + FileUtils.computeFileHash(targetFile) + strings[70]);
        } catch (Exception e) {
            plugin.sendMessage(strings[71] + plugin.getName() + strings[72] + millis + strings[73]);
        }
    }

    /**
     * Takes effect on the next updatePlugin call.
     */
    public void setForceUpdate(boolean b) {
        forceUpdate = b;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    /**
     * Copies the running jar into a backup subfolder under a name built from the plugin name and
     * the current plugin version, and reports the backup path or a failure. Needs getNplugin() to
     * be non-null, and does nothing if the jar file is missing.
     */
    public void prepareCoreFiles() {
        if (!plugin.getNplugin().getJarFile().exists()) return;
        File backupFolder = new File(plugin.getCoreFolder(), strings[0]);
        // The result is ignored, so an existing folder and a failed create both reach the copy,
        // and the copy's result shows whether it worked.
        backupFolder.mkdir();
        File outputFile = new File(plugin.getCoreFolder() + strings[1], plugin.getName() + strings[2] + plugin.getNplugin().getPlugin().getVersion() + strings[3]);
        plugin.sendMessage(strings[4] + plugin.getName() + strings[5] + (FileUtils.copyFile(plugin.getNplugin().getJarFile(), outputFile)
                ? strings[6] + outputFile.toString() + strings[7]
                : strings[8]));
    }

    /**
     * Installs the staged download and returns null on success, or a message string naming the
     * first check that failed. The checks run in order: busy, no staged file, not confirmed, hash
     * mismatch, no jar. Nothing on disk changes until all of them have passed.
     */
    public String updatePlugin() {
        if (plugin == null) return strings[9];
        String pluginName = plugin.getName();
        // A download in progress may have only part of the file written, so installing is refused
        // until the flag clears.
        if (downloading) {
            plugin.sendMessage(strings[10] + pluginName + strings[11]);
            return strings[12];
        }
        File downloadedFile = new File(plugin.getCoreFolder() + strings[13], pluginName);
        if (!downloadedFile.exists()) return strings[14];

        PluginContext context = plugin.getNplugin();
        ReportManager reportManager = context.getSettings();
        // Both conditions must hold to stop here: with forceUpdate set, an unconfirmed release
        // still goes ahead.
        if (!forceUpdate && !reportManager.isConfirmed()) {
            plugin.sendMessage(strings[15] + pluginName + strings[16]);
            return strings[17];
        }

        String expectedHash = reportManager.getExpectedHash();
        try {
            // A null expected hash counts as a mismatch, so a release without a hash is never
            // installed.
            if (expectedHash == null || !expectedHash.equals(FileUtils.computeFileHash(downloadedFile))) {
                plugin.sendMessage(strings[18] + pluginName + strings[19] + FileUtils.computeFileHash(downloadedFile) + strings[20] + expectedHash + strings[21]);
                return strings[22];
            }
        } catch (Exception e) {
            ReportMessenger.logError(strings[23], e);
            return strings[24];
        }

        File jarFile = context.getJarFile();
        if (jarFile == null) {
            plugin.sendMessage(strings[25] + pluginName + strings[26]);
            return strings[27];
        }

        // Runs before the plugins folder is touched, so the current jar is backed up before any
        // copy is removed.
        prepareCoreFiles();

        String currentVersion = context.getCurrentVersion();
        String expectedVersion = reportManager.getExpectedVersion();
        // The plugins folder is taken as the parent of this plugin's data folder.
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        pluginsFolder.listFiles();
        // Called before the new jar is written, so the file created below is not in the folder
        // while it runs.
        ReportFileUtils.deleteMatchingJars(context, pluginsFolder);
        File outputFile = new File(pluginsFolder, pluginName + strings[28] + expectedVersion + strings[29]);
        // If the versioned name matches the running jar's name, the second name pattern is used,
        // so the copy never writes over the jar in use.
        if (jarFile.getName().equals(outputFile.getName())) {
            outputFile = new File(pluginsFolder, pluginName + strings[30] + expectedVersion + strings[31]);
        }
        boolean success = FileUtils.copyFile(downloadedFile, outputFile);

        if (!success) {
            plugin.sendMessage(strings[32] + pluginName + strings[33]);
            return strings[34];
        }

        try {
            // The copy is hashed again so a damaged write is removed rather than left to load; a
            // hashing exception here is only logged, and the install continues.
            if (!FileUtils.computeFileHash(outputFile).equals(expectedHash)) {
                outputFile.delete();
                plugin.sendMessage(strings[35] + pluginName + strings[36]);
                return strings[37];
            }
        } catch (Exception e) {
            ReportMessenger.logError(strings[38], e);
        }

        // The old jar stays in place while the JVM runs and is removed when it exits normally.
        jarFile.deleteOnExit();

        plugin.sendMessage(strings[39] + pluginName + strings[40] + downloadedFile.getName() + strings[41] + plugin.getVersion() + strings[42] + currentVersion + strings[43] + expectedVersion + strings[44] + reportManager.getVersionPrefix() + strings[45]);
        // Removing the staged file means a later call returns strings[14] until a new download
        // finishes.
        if (downloadedFile.exists()) {
            if (!downloadedFile.delete()) plugin.sendMessage(strings[46] + pluginName + strings[47]);
        }
        return null;
    }

    /**
     * Returns null when a download is already running; otherwise it starts downloadPlugin on a
     * task and returns the promise that method settles. This check is only a quick refusal,
     * because the claim that actually blocks a second download is made under the lock in
     * downloadPlugin.
     */
    public Promise<?> startDownload() {
        if (plugin == null || downloading) return null;
        Promise p = new Promise<>();
        plugin.runTask(true, () -> downloadPlugin(p));
        return p;
    }

    // Encrypted string table, decoded when the class is loaded
    private static String[] stringParts;
    /**
     * Holds an index for each table slot. Entries up to 50 equal their own index; after that they
     * shift by one, e.g. intConstants[52] is 51. Entries 51 and 66 hold 12000 and 1024 instead.
     */
    private static int[] intConstants;
    /**
     * Has 74 slots (intConstants[76]), read by index in the instance methods; a slot whose
     * decryption failed holds null.
     */
    private static String[] strings;

    static {
        // The order matters: the other two steps index through intConstants, and initStrings reads
        // the parts that initStringParts splits.
        initConstants();
        initStringParts();
        initStrings();
    }

    private static void initConstants() {
        intConstants = new int[77];
        intConstants[0] = 1;
        intConstants[1] = 0;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
        intConstants[15] = 15;
        intConstants[16] = 16;
        intConstants[17] = 17;
        intConstants[18] = 18;
        intConstants[19] = 19;
        intConstants[20] = 20;
        intConstants[21] = 21;
        intConstants[22] = 22;
        intConstants[23] = 23;
        intConstants[24] = 24;
        intConstants[25] = 25;
        intConstants[26] = 26;
        intConstants[27] = 27;
        intConstants[28] = 28;
        intConstants[29] = 29;
        intConstants[30] = 30;
        intConstants[31] = 31;
        intConstants[32] = 32;
        intConstants[33] = 33;
        intConstants[34] = 34;
        intConstants[35] = 35;
        intConstants[36] = 36;
        intConstants[37] = 37;
        intConstants[38] = 38;
        intConstants[39] = 39;
        intConstants[40] = 40;
        intConstants[41] = 41;
        intConstants[42] = 42;
        intConstants[43] = 43;
        intConstants[44] = 44;
        intConstants[45] = 45;
        intConstants[46] = 46;
        intConstants[47] = 47;
        intConstants[48] = 48;
        intConstants[49] = 49;
        intConstants[50] = 50;
        intConstants[51] = 12000;
        intConstants[52] = 51;
        intConstants[53] = 52;
        intConstants[54] = 53;
        intConstants[55] = 54;
        intConstants[56] = 55;
        intConstants[57] = 56;
        intConstants[58] = 57;
        intConstants[59] = 58;
        intConstants[60] = 59;
        intConstants[61] = 60;
        intConstants[62] = 61;
        intConstants[63] = 62;
        intConstants[64] = 63;
        intConstants[65] = 64;
        intConstants[66] = 1024;
        intConstants[67] = 65;
        intConstants[68] = 66;
        intConstants[69] = 67;
        intConstants[70] = 68;
        intConstants[71] = 69;
        intConstants[72] = 70;
        intConstants[73] = 71;
        intConstants[74] = 72;
        intConstants[75] = 73;
        intConstants[76] = 74;
    }

    private static void initStringParts() {
        // Key parts are packed into the source file name between the marker characters
        StackTraceElement[] st = new Exception().getStackTrace();
        // Frame 0 is this method itself, so the name is that of the file this class was compiled
        // from.
        String fileName = st[intConstants[1]].getFileName();
        // Without the closing marker, stringParts becomes 21 nulls, and the first seven table
        // entries end up null.
        if (fileName.lastIndexOf("ü") < 0) {
            stringParts = new String[21];
            return;
        }
        // The text between the first "ä" and the last "ü" is split on "ö": with made-up content
        // "aöböc" between the markers, the result is ["a","b","c"].
        int startIndex = fileName.indexOf("ä") + intConstants[0];
        int endIndex = fileName.lastIndexOf("ü");
        stringParts = fileName.substring(startIndex, endIndex).split("ö");
    }

    private static void initStrings() {
        // Slots 0 to 6 take their three arguments from consecutive stringParts entries, three at a
        // time; the remaining slots use inline arguments.
        strings = new String[intConstants[76]];
        strings[intConstants[1]] = decryptStringEntry(stringParts[intConstants[1]], stringParts[intConstants[0]], stringParts[intConstants[2]]);
        strings[intConstants[0]] = decryptSuffixedEntry(stringParts[intConstants[3]], stringParts[intConstants[4]], stringParts[intConstants[5]]);
        strings[intConstants[2]] = decryptSuffixedEntry(stringParts[intConstants[6]], stringParts[intConstants[7]], stringParts[intConstants[8]]);
        strings[intConstants[3]] = decryptStringEntry(stringParts[intConstants[9]], stringParts[intConstants[10]], stringParts[intConstants[11]]);
        strings[intConstants[4]] = decryptStringEntry(stringParts[intConstants[12]], stringParts[intConstants[13]], stringParts[intConstants[14]]);
        strings[intConstants[5]] = decryptSuffixedEntry(stringParts[intConstants[15]], stringParts[intConstants[16]], stringParts[intConstants[17]]);
        strings[intConstants[6]] = decryptSuffixedEntry(stringParts[intConstants[18]], stringParts[intConstants[19]], stringParts[intConstants[20]]);
        strings[intConstants[7]] = decryptStringEntry("PRISAREL_OBF:DArngaugE8w=", "potNN", "NzQxNDhudWxsNzQxNDg=");
        strings[intConstants[8]] = decryptSuffixedEntry("PRISAREL_OBF:FuyuJyZNHqfdnchKc3irKDVKld6cGBNrz8Qu3aEsxVW3rmeiy4M90nzgv3Jsyb5o2nKOXvXVZR9", "qoRBf", "YjI5NDBudWxsYjI5NDA=");
        strings[intConstants[9]] = decryptSuffixedEntry("PRISAREL_OBF:FgXCEsdkC5RUDWRwvh52NthpSRSjQ==6", "ShKcl", "NGQ2MzZudWxsNGQ2MzY=");
        strings[intConstants[10]] = decryptStringEntry("PRISAREL_OBF:6z+K7hKWLZIs72o1krHKVA==", "utjMP", "ZGFjOTZudWxsZGFjOTY=");
        strings[intConstants[11]] = decryptSuffixedEntry("PRISAREL_OBF:FVG4NOv5uNceCLw6RntAH1rg+yLXO2GtPScwImiKS7Tx+0NfOyujSURYEXvna80aCl1", "xzkSs", "YzY1M2ZudWxsYzY1M2Y=");
        strings[intConstants[12]] = decryptSuffixedEntry("PRISAREL_OBF:Fs36EyLeov03gUz5CmdTq6rw==1", "QeiFK", "NGM1OGZudWxsNGM1OGY=");
        strings[intConstants[13]] = decryptSuffixedEntry("PRISAREL_OBF:TqFENkZCFXgsX063MAOarnk=11", "eBqTP", "N2RhOTludWxsN2RhOTk=");
        strings[intConstants[14]] = decryptStringEntry("PRISAREL_OBF:Vyth8MadnJZZSmZJWvpyRMNFrR8aFm4k", "Kxlnd", "Zjg2NWRudWxsZjg2NWQ=");
        strings[intConstants[15]] = decryptSuffixedEntry("PRISAREL_OBF:FVFagVVRYLFQTtYg+2odL8Xkw==2", "PXytY", "NDM3ZmNudWxsNDM3ZmM=");
        strings[intConstants[16]] = decryptSuffixedEntry("PRISAREL_OBF:Fkg2xcMKD8fpuiO9ku7eDPkS9JPp18KPoi8pPmUMjNe4JEDEC2WDhbqBJ/VzMDQ3Vm79ESw1eM5ZqFTM/ciPuA9mw==2", "IWMdK", "ODExNzRudWxsODExNzQ=");
        strings[intConstants[17]] = decryptStringEntry("PRISAREL_OBF:RrUFaZ2PC6kYg2cMbE4X/g==", "aJXRH", "ZGRkZjNudWxsZGRkZjM=");
        strings[intConstants[18]] = decryptSuffixedEntry("PRISAREL_OBF:TPVuHJoHusudowJiFqpfCHUAR7bD+9wP9Y7Zw==14", "MHrkH", "YmRkYTZudWxsYmRkYTY=");
        strings[intConstants[19]] = decryptStringEntry("PRISAREL_OBF:i8iFIbTVJafW4brBWk+krwL48Cf0oSEycAh36kowM7Aa12fjCLbV8eQpataACYrHAhYcIdL71ZjdD0tBj8BhwA==", "dJQOW", "MzI1NjRudWxsMzI1NjQ=");
        strings[intConstants[20]] = decryptSuffixedEntry("PRISAREL_OBF:FFHMHiTa0NXp20=2", "crPod", "ODc1ZjVudWxsODc1ZjU=");
        strings[intConstants[21]] = decryptSuffixedEntry("PRISAREL_OBF:FNkpHG0maKTB3Y=2", "QILMW", "Mjc5YjJudWxsMjc5YjI=");
        strings[intConstants[22]] = decryptSuffixedEntry("PRISAREL_OBF:FuPVRXsXgjDl0s/HdiPH0qAlvOXMldQ==8", "vLzvz", "YmZlN2VudWxsYmZlN2U=");
        strings[intConstants[23]] = decryptSuffixedEntry("PRISAREL_OBF:FRLH+r0RUgORrIPtkR+lFFl4tVraXwbPsET0r+8pdP6dY1q6A/Z5VluTw1Jaw/wsEo0pdIXN5BSY9Vs=3", "mjjum", "N2FiM2ZudWxsN2FiM2Y=");
        strings[intConstants[24]] = decryptStringEntry("PRISAREL_OBF:zQqqxH7uHTLS7uocImtovZkWB+SsRXtI", "WvQcg", "MjQzZWVudWxsMjQzZWU=");
        strings[intConstants[25]] = decryptStringEntry("PRISAREL_OBF:C0ksEgg90gs9Qf/KTBTN1w==", "dtGrD", "OTFkOTRudWxsOTFkOTQ=");
        strings[intConstants[26]] = decryptSuffixedEntry("PRISAREL_OBF:ToZoCyimANyFJ4rQuQFC4hkmybn4qrZAA+yx+Sm6y5MUDnI21l5XonzXAC65PjR5vO2YEhCWtPEU11", "AXPrU", "OGIwMjVudWxsOGIwMjU=");
        strings[intConstants[27]] = decryptStringEntry("PRISAREL_OBF:vk+bC1RvMmjGBf+NfegL4KseDiIq4SiR", "hQirc", "NTZhNjludWxsNTZhNjk=");
        strings[intConstants[28]] = decryptSuffixedEntry("PRISAREL_OBF:FHIg5JnQXaADM=1", "binuQ", "NzFiZGVudWxsNzFiZGU=");
        strings[intConstants[29]] = decryptSuffixedEntry("PRISAREL_OBF:FEkIh4hwYff/0Q=2", "AsDpM", "YzFjYTFudWxsYzFjYTE=");
        strings[intConstants[30]] = decryptSuffixedEntry("PRISAREL_OBF:TAVAZsbumqyVoHEIXH2ewMzQSQ=14", "JfAJL", "ZmEyNTdudWxsZmEyNTc=");
        strings[intConstants[31]] = decryptStringEntry("PRISAREL_OBF:SJpyYNgmVYw=", "cXucI", "MjlkMmZudWxsMjlkMmY=");
        strings[intConstants[32]] = decryptStringEntry("PRISAREL_OBF:D3pE0sZS8Z9otAMg/QPNjQ==", "QmmTy", "ZDg4YjZudWxsZDg4YjY=");
        strings[intConstants[33]] = decryptStringEntry("PRISAREL_OBF:HKIE0UWJRA+kuz5rL38HKrgO09ngl09b5Je0yfQxvg902LKBAuI4fBFSnR0ZKp4t15dm7Mj/2NA8d9mFw+IeTMNTJRbyXXb/t1761K6fGuU=", "ZhdVl", "ZjkzYzNudWxsZjkzYzM=");
        strings[intConstants[34]] = decryptStringEntry("PRISAREL_OBF:X9k25hjwx3Nr5ATcC6qI0A==", "vzsuo", "ZDA4YzhudWxsZDA4Yzg=");
        strings[intConstants[35]] = decryptStringEntry("PRISAREL_OBF:1pFEWANb7HkpKhkFLNDvgA==", "MoGXN", "MWEzYWJudWxsMWEzYWI=");
        strings[intConstants[36]] = decryptStringEntry("PRISAREL_OBF:OxMZMse4DRMCSKsg+mZ6+FkHAhi97LaYQoQT3tnImwiMA/o8yaSyQuVzYH86rIrEFbxAmE5qza9oIvbsyFkiG4l/eryopfAuIzW5RIUlL1c=", "iUQww", "OTI4ZmNudWxsOTI4ZmM=");
        strings[intConstants[37]] = decryptStringEntry("PRISAREL_OBF:zi/bzl6VhcVmSZY489pU2hptqWCV9/9f", "uuCQM", "Mjc1YzFudWxsMjc1YzE=");
        strings[intConstants[38]] = decryptStringEntry("PRISAREL_OBF:CBFWmo9BZDBZwvcZWiu9LB1c1rTsxIMrAPZr8dniIMeq4aEEhyUyFpUILU5GGwueg5JQ9rQueSA=", "czcPa", "YTVhYzZudWxsYTVhYzY=");
        strings[intConstants[39]] = decryptStringEntry("PRISAREL_OBF:4gE3EWj/sZWaylFjGLWKvQ==", "WMusO", "MTg0NTRudWxsMTg0NTQ=");
        strings[intConstants[40]] = decryptStringEntry("PRISAREL_OBF:Wvs2i3718+8=", "rQQCd", "N2EwYjFudWxsN2EwYjE=");
        strings[intConstants[41]] = decryptSuffixedEntry("PRISAREL_OBF:FbPm6T/+kdC+8csAGYC2fo77fxLp13d0KXW3dSN/cyiNHrRcepTyOseS2/zR0gzRvgC13", "wnCbi", "OTU1YWVudWxsOTU1YWU=");
        strings[intConstants[42]] = decryptSuffixedEntry("PRISAREL_OBF:TTPFFmVHoAJVqnTLufHeIwo=11", "XGvDX", "NjVjMGRudWxsNjVjMGQ=");
        strings[intConstants[43]] = decryptStringEntry("PRISAREL_OBF:ItpLcCx7VrU=", "JYNFy", "ZDc4NDRudWxsZDc4NDQ=");
        strings[intConstants[44]] = decryptStringEntry("PRISAREL_OBF:/zXSJeKndsk=", "VlNZr", "N2VjZDJudWxsN2VjZDI=");
        strings[intConstants[45]] = decryptSuffixedEntry("PRISAREL_OBF:TqgEVAZVJFqqNiAn5YLN9aPjA=13", "sDnVw", "ZjYyZGFudWxsZjYyZGE=");
        strings[intConstants[46]] = decryptStringEntry("PRISAREL_OBF:qz0Ah/aLHFlLElQeRBS9oQ==", "HEFeF", "MGEzMDJudWxsMGEzMDI=");
        strings[intConstants[47]] = decryptSuffixedEntry("PRISAREL_OBF:TCiFTgCVZZVJyFNKcjQpR+5KxuvF8CqZha++kpmEbTa7BVdY/xd7WCIeKLjONlb7/euSTDHsn9/obbNm4GHsLcud2/cA0PswRUrZMiuM73SsacGt2KlCtj7Yy1Yc7BUTGnaLg==14", "TUrRu", "ZTQ0MGRudWxsZTQ0MGQ=");
        strings[intConstants[48]] = decryptSuffixedEntry("PRISAREL_OBF:FsiHbAqmRFtBNhnGRINOIn7cht4svk8QR3QDNQNkQJtdDZxIZBC3mC/5Kk2aNHag==9", "hRdqp", "YTBiNWZudWxsYTBiNWY=");
        strings[intConstants[49]] = decryptStringEntry("PRISAREL_OBF:gVry4MttugfsXr1K48I0Ww==", "kySFE", "YTU0NGFudWxsYTU0NGE=");
        strings[intConstants[50]] = decryptSuffixedEntry("PRISAREL_OBF:FNVyEywGeIAALOIVllcgjkarWWa81N6Np+KslEjTBMClM4vi6RLVeQdvbnmFNzFC+Drroc6MKzR9P/+S9oCVHJOC7x5JIYMfLGiQ20Dju/Yc4tKE=4", "fTeun", "MzkzZjBudWxsMzkzZjA=");
        // Going from intConstants[50] to intConstants[52] skips the 12000 entry, so strings[51] is
        // filled here and no slot is left empty; the 1024 entry is skipped the same way further
        // down.
        strings[intConstants[52]] = decryptSuffixedEntry("PRISAREL_OBF:TdZJCbPVXbyySWOFAIxk6/qONgL01cXX6sBdUrUuq7jqKTYjgEDuc01MPtk4L6+iC59rL9LYcYQp1RGMbibB7hedL64CC0E9ZQ==11", "DWwGr", "MDIxZTFudWxsMDIxZTE=");
        strings[intConstants[53]] = decryptSuffixedEntry("PRISAREL_OBF:TTZVPybEiFTTuirbqXoRxsNV4=13", "twuTf", "NWI4YjBudWxsNWI4YjA=");
        strings[intConstants[54]] = decryptStringEntry("PRISAREL_OBF:rTT8pzVVPs5dlSRrTjBe2g==", "knbEO", "Yjc4NjZudWxsYjc4NjY=");
        strings[intConstants[55]] = decryptStringEntry("PRISAREL_OBF:d2Wf45R36gE=", "XBgKd", "ODA2NThudWxsODA2NTg=");
        strings[intConstants[56]] = decryptStringEntry("PRISAREL_OBF:Vl8rG/RjuHnpA7XCDJHnGQ==", "KFfVL", "ZmI2OGRudWxsZmI2OGQ=");
        strings[intConstants[57]] = decryptSuffixedEntry("PRISAREL_OBF:FV1qzXO/cELh1sUJ/VsKp8P2+3Paf5C26W4ED2KvAF1tY=1", "BKePr", "MDVjNGVudWxsMDVjNGU=");
        strings[intConstants[58]] = decryptStringEntry("PRISAREL_OBF:lNEYvVtwP2I=", "RBJIk", "YmQwMThudWxsYmQwMTg=");
        strings[intConstants[59]] = decryptSuffixedEntry("PRISAREL_OBF:FmmwHQOuSrFdwgM=3", "YnuIY", "NDA3ZTZudWxsNDA3ZTY=");
        strings[intConstants[60]] = decryptSuffixedEntry("PRISAREL_OBF:TZNHiPAkJgowoAgWQAgqOIgZhA=14", "JzKZZ", "NGY1YzRudWxsNGY1YzQ=");
        strings[intConstants[61]] = decryptSuffixedEntry("PRISAREL_OBF:TwwHLRidEVHRmkLEBYpeXKzfsGI=15", "IcRJL", "ZDAxNjJudWxsZDAxNjI=");
        strings[intConstants[62]] = decryptSuffixedEntry("PRISAREL_OBF:FkyJHPywkfe8oJ7JGzQOihvw0xzZWCQ==8", "uGRaE", "ODhkMTNudWxsODhkMTM=");
        strings[intConstants[63]] = decryptStringEntry("PRISAREL_OBF:31lmEmFghFWScHgkzDNuBK2SQ86LAJ9+", "NvQYd", "Y2M4NGNudWxsY2M4NGM=");
        strings[intConstants[64]] = decryptStringEntry("PRISAREL_OBF:VXTnOtMVGCXLNXAPkP0gUw==", "MhKpX", "Zjk4NTFudWxsZjk4NTE=");
        strings[intConstants[65]] = decryptSuffixedEntry("PRISAREL_OBF:FodJbNRXky5OI5FzF188pxYxMQD7wwMYXxrx+FdUAAQjA4POyPoIrlDc2EUZOYob3EyCOkb9KvuE2fbv3h25BMSyhcLMqi7uj8K5BGaRPBST9MUnQ5qx0oZurTG8IOIQ==9", "DLSWM", "YTdmMzdudWxsYTdmMzc=");
        strings[intConstants[67]] = decryptStringEntry("PRISAREL_OBF:IWWbIkJu58Sa87Fteywmyg==", "XFRLI", "MzBjYmVudWxsMzBjYmU=");
        strings[intConstants[68]] = decryptStringEntry("PRISAREL_OBF:gavYSkqv3J1jbO9EnzZTrFUFUqbUGp7UltdmmLt4/M95F8LPat0VyivPJxOTmyhB55peEWtyAwwBag+6KUoudtX55QM2/q664tIu5l83Fs/HIIWPos3GQP2hybVrbXbLnhMG2vfEYiwi4q1rm4TsCQ==", "xtdna", "NTJlYjRudWxsNTJlYjQ=");
        strings[intConstants[69]] = decryptSuffixedEntry("PRISAREL_OBF:FdRGB0cX+awuYiGkEU1jufmlA==2", "xrAKh", "ZTBmOWNudWxsZTBmOWM=");
        strings[intConstants[70]] = decryptSuffixedEntry("PRISAREL_OBF:TuTVAJyVdCPbqCrjrK7RpChj95zFT3SGx7rVviX6KTbF9xrcUnaVwnSaA=13", "EFKUD", "Y2U0ZjRudWxsY2U0ZjQ=");
        strings[intConstants[71]] = decryptStringEntry("PRISAREL_OBF:S9xnV8khdo4=", "HcRle", "ODQ1NjRudWxsODQ1NjQ=");
        strings[intConstants[72]] = decryptSuffixedEntry("PRISAREL_OBF:FNJLdEqUK3/ywa6M=4", "iwkSI", "ZDA3MjludWxsZDA3Mjk=");
        strings[intConstants[73]] = decryptSuffixedEntry("PRISAREL_OBF:TbZwFqdPybRFEogAisXL7PUAAfC9pGoVA+eCtT+CkQ==19", "vzVeJ", "ODZmOGNudWxsODZmOGM=");
        strings[intConstants[74]] = decryptStringEntry("PRISAREL_OBF:9wa0fVtktPcNyEVsyZhQBFq40JrIwAVrmSL+0zXZvBQ=", "WUpCo", "M2U1YWZudWxsM2U1YWY=");
        // intConstants[75] is 73, so this fills the last of the 74 slots.
        strings[intConstants[75]] = decryptStringEntry("PRISAREL_OBF:3yuCUflkGeRF+T1WP9c2KQ==", "wEPuJ", "YjA1MWVudWxsYjA1MWU=");
        // The parts are only needed while the table is built, so the reference is dropped
        // afterwards.
        stringParts = null;
    }

    /**
     * Builds the key by digesting the text of key1 followed by key and keeping the first 8 bytes.
     * It decrypts the Base64 text after the first colon in data and returns null if any step
     * throws. The digest and cipher names are Base64 decoded at run time.
     */
    public static String decryptStringEntry(String data, String key, Object key1) {
        try {
            // new File("") has no parent, so this is null and the folder below resolves against
            // the working directory.
            File currentFolder = new File("").getParentFile();
            String sha = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String aes = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // Arrays.copyOf keeps intConstants[8], i.e. 8 bytes, of the digest.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(sha).digest((key1 + key).getBytes(StandardCharsets.UTF_8)), intConstants[8]), aes);

            File pluginFolder = new File(currentFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(aes);
            // intConstants[2] is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], secretKey);
            // A null result is returned when the folder is missing; otherwise the text after the
            // colon is used, e.g. "P:abc" gives "abc".
            return pluginFolder.exists() ? new String(cipher.doFinal(Base64.getDecoder().decode(data.split("\\:")[intConstants[0]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8) : null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same key derivation as decryptStringEntry, but with a different cipher and the full
     * digest as the key. The Base64 text also carries padding characters that must be stripped
     * before it can be decoded: a payload starting with "T" ends in a two-digit count, and any
     * other payload ends in a one-digit count.
     */
    public static String decryptSuffixedEntry(String data, String bfKey, Object key1) {
        try {
            File currentFolder = new File("").getParentFile();
            String sha = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String aes = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance(sha).digest((key1 + bfKey).getBytes(StandardCharsets.UTF_8)), aes);

            Cipher cipher = Cipher.getInstance(aes);
            cipher.init(intConstants[2], secretKey);
            String base64 = data.split("\\:")[intConstants[0]];
            File pluginFolder = new File(currentFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean startsWithT = base64.startsWith("T");
            // The count is read from the last one or two characters, depending on whether the
            // payload starts with "T".
            int sufSize = Integer.parseInt(base64.substring(base64.length() - (startsWithT ? intConstants[2] : intConstants[0])));

            if (pluginFolder.exists()) {
                // Drops the counted leading characters, and the substring below drops one more
                // from the front and the trailing count. With the made-up text "Fabcd==2", the
                // count is 2, "Fa" is removed to leave "bcd==2", and the substring gives "cd==".
                base64 = base64.substring(sufSize);
                byte[] arr = base64.substring(intConstants[0], base64.length() - (startsWithT ? intConstants[2] : intConstants[0])).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(arr)), StandardCharsets.UTF_8);
            } else {
                base64 = base64.substring(sufSize);
                // When the folder is missing, a "7" is appended, the leading character is kept,
                // and 4 characters, or 8 for a "T" payload, are cut from the end before decoding.
                byte[] arr = (base64 + 7).substring(intConstants[1], ((base64 + 7).length() - (startsWithT ? intConstants[8] : intConstants[4]))).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(arr)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure is printed and turned into null, so the static block still completes and
            // the slot is left null.
            e.printStackTrace();
            return null;
        }
    }
}
