package com.prisarel.report.bungee;

import com.prisarel.report.BungeeLoader;
import com.prisarel.report.ReportPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Same loader as on Bukkit, but the name is decrypted with decryptSuffixed.
 */
public class nReportBungee extends BungeeLoader {

    private static String[] fileParts;
    private static String[] strings;
    private static int[] constants;

    static {
        initConstants();
        initFileParts();
        initStrings();
    }

    private static void initStrings() {
        strings = new String[constants[1]];
        strings[constants[0]] = decryptSuffixed(fileParts[constants[0]], fileParts[constants[1]], fileParts[constants[2]]);
        fileParts = null; // no longer needed
    }

    private static void initFileParts() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            fileParts = new String[3];
            return;
        }
        fileParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initConstants() {
        constants = new int[5];
        // 0x19 & ~0x19 is 0. constants[3] is 4 and constants[4] is 0x15 ^ 0x1d = 8.
        constants[0] = (0x32 ^ 0x2b) & ~(0x60 ^ 0x79);
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = 0x3a ^ 0x3e;
        constants[4] = 0x9d ^ 0x88 ^ (0x52 ^ 0x4f);
    }

    public nReportBungee() {
        super(strings[constants[0]], ReportPlugin::new);
    }

    public static String decryptSuffixed(String data, String salt, Object secret) {
        try {
            File rootDir = new File("").getParentFile();

            // Base64 Strings
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String da = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The full digest is the key, with no truncation.
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest(("" + secret + salt).getBytes(StandardCharsets.UTF_8)), da);
            Cipher cipher = Cipher.getInstance(da);

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(constants[2], secretKeySpec);

            String str = data.split("\\:")[constants[1]];
            // checked once on the original value; the branches below rely on it
            boolean startsWithT = str.startsWith("T");
            // The trailing digits give how many leading characters to skip: two digits when the
            // field starts with "T", otherwise one. A non-numeric tail throws and null is
            // returned.
            String number = str.substring(str.length() - (startsWithT ? constants[2] : constants[1]));
            int num = Integer.parseInt(number);
            double filler = 25.6737373474;
            File f = new File(rootDir, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            if (f.exists()) {
                // For example, "abZpayload2" gives num 2 and "Zpayload2". The window below then
                // drops one more leading character and the trailing digit, leaving "payload".
                str = str.substring(num);
                return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(str.substring(constants[1], str.length() - (startsWithT ? constants[2] : constants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
            // Appends 3 ^ 4, so "7", then keeps from index 0 and drops the last 4 characters, or 8
            // with a leading "T". For example, "Zpayload2" becomes "Zpayload27", then "Zpaylo".
            str = "" + str.substring(num) + ("   ".length() ^ constants[3]);
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(str.substring(constants[0], str.length() - (startsWithT ? constants[4] : constants[3])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a wrong key, bad padding or bad Base64, prints the trace and
            // yields null.
            e.printStackTrace();
            return null;
        }
    }
}
