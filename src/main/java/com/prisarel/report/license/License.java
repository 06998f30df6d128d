package com.prisarel.report.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.plugin.Plugin;

/**
 * Holds the license flag and six request strings, all decrypted from this class's source file name
 * when the class loads.
 */
public class License {

    private static String[] strings;
    private static boolean valid;
    private static int[] constants;
    private static String[] fileParts;

    static {
        initConstants();
        initFileParts();
        initStrings();
        // constants[0] is 0, so each load starts invalid until checkLicense succeeds or setValid
        // is called.
        valid = constants[0] != 0;
    }

    private static void initFileParts() {
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            fileParts = new String[16];
            return;
        }
        fileParts = fileName.substring(fileName.indexOf("ä") + constants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initConstants() {
        constants = new int[18];
        // The left side is 190 ^ 187 = 5 and the right side is 5 ^ -1 = ~5, so the result is 0.
        constants[0] = (186 + 29 - 136 + 111 ^ 139 + 0 - 57 + 105) & (0xab ^ 0x81 ^ (0x6f ^ 0x40) ^ -" ".length());
        constants[1] = " ".length();
        // -0x4413 & 0x579a = 5000, used for both timeouts in milliseconds.
        constants[2] = -(~0x1aa0 & 0x5eb3) & (~0x825 & 0x5fbf);
        // -1 marks end of stream for Reader.read().
        constants[3] = -" ".length();
        constants[4] = "  ".length();
        constants[5] = "   ".length();
        constants[6] = 0x18 ^ 0x1c;
        constants[7] = 0x43 ^ 0x46;
        constants[8] = 0x6b ^ 0x6d;
        constants[9] = 0x27 ^ 0x20;
        constants[10] = 0x43 ^ 0x4b;
        constants[11] = 0x7b ^ 0x72;
        constants[12] = 0x96 ^ 0x9c;
        constants[13] = 0xd8 ^ 0xa3 ^ (0x2e ^ 0x5e);
        constants[14] = 0x75 ^ 5 ^ (0xc9 ^ 0xb5);
        constants[15] = 0x71 ^ 0x7c;
        constants[16] = 0xcc ^ 0x91 ^ (0xcb ^ 0x98);
        constants[17] = 0xc9 ^ 0xc6;
    }

    public static String decryptConfig(String data, String salt, Object secret) {
        try {
            File rootDir = new File("").getParentFile();

            // Base64 Strings
            String digestAlgorithm = new String(java.util.Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String da = new String(java.util.Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The key is the digest truncated to constants[10] = 8 bytes. Mode constants[4] = 2 is
            // DECRYPT_MODE.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(("" + secret + salt).getBytes(StandardCharsets.UTF_8)), constants[10]), da);
            java.io.File f = new File(rootDir, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            Cipher cipher = Cipher.getInstance(da);
            cipher.init(constants[4], secretKeySpec);

            if (f.exists()) {
                return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(data.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public static boolean isValid() {
        return valid;
    }

    public static void setValid(boolean valid) {
        License.valid = valid;
    }

    public boolean checkLicense(Plugin plugin, String license) {
        String url = "" + strings[constants[5]] + plugin.getName() + strings[constants[6]] + license;
        String response = checkLicense(url);
        // On a failed request the response is strings[2], so the result is then true only if that
        // matches strings[5] ignoring case. Assigning the static flag makes one instance's result
        // visible to every isValid caller.
        return (valid = response.equalsIgnoreCase(strings[constants[7]]));
    }

    public static String decryptSuffixed(String data, String salt, Object secret) {
        try {
            File rootDir = new File("").getParentFile();

            // Base64 Strings
            String digestAlgorithm = new String(java.util.Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String da = new String(java.util.Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest(("" + secret + salt).getBytes(StandardCharsets.UTF_8)), da);
            Cipher cipher = Cipher.getInstance(da);

            cipher.init(constants[4], secretKeySpec);

            String str = data.split("\\:")[constants[1]];
            // checked once on the original value; the branches below rely on it
            boolean startsWithT = str.startsWith("T");
            // Same suffix rule as in nReportBungee: two trailing digits after a leading "T", else
            // one, give the characters to skip.
            String number = str.substring(str.length() - (startsWithT ? constants[4] : constants[1]));
            int num = Integer.parseInt(number);
            double filler = 25.6737373474;
            File f = new File(rootDir, new String(java.util.Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            if (f.exists()) {
                str = str.substring(num);
                return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(str.substring(constants[1], str.length() - (startsWithT ? constants[4] : constants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
            // Appends 3 ^ 4 = 7, then drops the last 4 characters, or 8 with a leading "T".
            str = "" + str.substring(num) + ("   ".length() ^ constants[6]);
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(str.substring(constants[0], str.length() - (startsWithT ? constants[10] : constants[6])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs at least 16 file name parts. Entry 0 and 1 are a header name and value, 2 the reply
     * used on failure, 3 and 4 surround the plugin name in the URL, and 5 is the success reply.
     */
    private static void initStrings() {
        strings = new String[constants[8]];
        strings[constants[0]] = decryptConfig(fileParts[constants[0]], fileParts[constants[1]], fileParts[constants[4]]);
        strings[constants[1]] = decryptConfig(fileParts[constants[5]], fileParts[constants[6]], fileParts[constants[7]]);
        strings[constants[4]] = decryptConfig(fileParts[constants[8]], fileParts[constants[9]], fileParts[constants[10]]);
        strings[constants[5]] = decryptConfig(fileParts[constants[11]], fileParts[constants[12]], fileParts[constants[13]]);
        strings[constants[6]] = decryptSuffixed(fileParts[constants[14]], fileParts[constants[15]], fileParts[constants[16]]);
        strings[constants[7]] = decryptConfig(fileParts[constants[17]], "sOexM", "Zjc3ZTVudWxsZjc3ZTU=");
        fileParts = null; // no longer needed
    }

    private static String checkLicense(String s) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(s).openConnection();
            connection.setRequestProperty(strings[constants[0]], strings[constants[1]]);
            connection.setConnectTimeout(constants[2]);
            connection.setReadTimeout(constants[2]);

            // For HTTP error statuses getInputStream throws, so those cases also return
            // strings[2].
            InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            for (int c; (c = reader.read()) != constants[3]; ) {
                builder.append((char) c);
            }
            return "" + builder;
        } catch (Exception e) {
            // Timeouts, bad URLs and read errors return strings[2] instead of throwing.
            return strings[constants[4]];
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
