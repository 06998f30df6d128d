package com.prisarel.report.bukkit;

import com.prisarel.report.BukkitLoader;
import com.prisarel.report.ReportPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loader whose name argument is decrypted from this class's own source file name during static
 * initialization. If decryption fails, null is passed to the superclass.
 */
public class nReportBukkit extends BukkitLoader {

    private static String[] strings;
    private static String[] fileParts;
    private static int[] constants;

    static {
        // Order matters. The file parts need the constants, and the strings need both. initStrings
        // clears fileParts, so it must run last.
        initConstants();
        initFileParts();
        initStrings();
    }

    public nReportBukkit() {
        super(strings[constants[0]], ReportPlugin::new);
    }

    private static void initStrings() {
        strings = new String[constants[1]];
        strings[constants[0]] = decrypt(fileParts[constants[0]], fileParts[constants[1]], fileParts[constants[2]]);
        fileParts = null; // no longer needed
    }

    private static void initFileParts() {
        // Frame 0 is this method, so its file name is read. The text after the first "ä" and
        // before the last "ü" is split on "ö". Without a "ü" there is no table and the parts stay
        // empty.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            fileParts = new String[3];
            return;
        }
        fileParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initConstants() {
        constants = new int[4];
        // 0x50 & ~0x50 is 0.
        constants[0] = (0x31 ^ 0x61) & ~(0xe2 ^ 0xb2);
        constants[1] = " ".length();
        constants[2] = "  ".length();
        // 0x53 ^ 0x5b is 8, the number of digest bytes kept for the key.
        constants[3] = 0x4d ^ 0x1e ^ (0x74 ^ 0x2f);
    }

    public static String decrypt(String data, String salt, Object secret) {
        try {
            // An empty path has no parent, so this is null and the file below resolves against the
            // working directory.
            File rootDir = new File("").getParentFile();

            // Base64 Strings
            String digestAlgorithm = new String(java.util.Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String da = new String(java.util.Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(("" + secret + salt).getBytes(StandardCharsets.UTF_8)), constants[3]), da);
            java.io.File f = new File(rootDir, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            Cipher cipher = Cipher.getInstance(da);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(constants[2], secretKeySpec);

            // Decryption happens only when that directory exists; otherwise null is returned.
            if (f.exists()) {
                // Only the second colon-separated field is used. With no colon the index fails and
                // null is returned.
                return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(data.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

}
