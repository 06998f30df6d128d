package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StringCipher extends CryptoUtils {

    private static int[] ints;
    public static String digest(String str) {
        return digestHex(strings[ints[3]], str);
    }

    public static String wrap(String str,String salt) {
        return String.valueOf(new StringBuilder().append(salt).append(strings[ints[0]]).append(digestHex(strings[ints[1]], String.valueOf(new StringBuilder().append(digestHex(strings[ints[2]], str)).append(salt)))));
    }

    // the encoded parts are read from the source file name, between 'ä' and 'ü', separated by 'ö'
    private static void loadParts() {
        StackTraceElement caller = new Exception().getStackTrace()[ints[0]];
        String fileName = caller.getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            encodedParts = new String[15];
            return;
        }
        encodedParts = fileName.substring(fileName.indexOf("ä") + ints[1], fileName.lastIndexOf("ü")).split("ö");
    }

    private static void initInts() {
        ints = new int[15];
        ints[0] = ((0x6E ^ 0x4A) & (((0x53 ^ 0x4 ^ 0x2 ^ 0x7C) & (0x5C ^ 0x52 ^ (0xC ^ 0x2A) ^ -1))));
        ints[1] = 1;
        ints[2] = ints[1] << ints[1];
        ints[3] = ints[1] + ints[2];
        ints[4] = 0xC0 ^ 0xC4;
        ints[5] = 0x8B ^ 0x8E;
        ints[6] = 6;
        ints[7] = 7;
        ints[8] = 8;
        ints[9] = 9;
        ints[10] = 10;
        ints[11] = 11;
        ints[12] = 12;
        ints[13] = 13;
        ints[14] = 14;
    }

    public static String decryptSplit(String encoded, String secret, Object str) {
        try {
            File workDir = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest(String.valueOf(new StringBuilder().append(str).append(secret)).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(ints[2], secretKeySpec);
            String payload = encoded.split("\\:")[ints[1]];
            File pluginsFolder = new File(workDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // a leading "T" means the offset at the end of the payload has two digits instead of one
            boolean twoDigitOffset = payload.startsWith("T");
            String offsetDigits = payload.substring(payload.length() - (twoDigitOffset ? ints[2] : ints[1]));
            int offset = Integer.parseInt(offsetDigits);
            double d = 25.6737373474;
            if (pluginsFolder.exists()) {
                payload = payload.substring(offset);
                byte[] bytes = payload.substring(ints[1], payload.length() - (twoDigitOffset ? ints[2] : ints[1])).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(bytes)), StandardCharsets.UTF_8);
            }
            String padded = String.valueOf(new StringBuilder().append(payload.substring(offset)).append(Integer.valueOf(ints[4] ^ 0x3)));
            byte[] bytes = padded.substring(ints[0], padded.length() - (twoDigitOffset ? ints[8] : ints[4])).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(bytes)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // decrypts only when a "plugins" folder exists in the working directory
    public static String decryptSimple(String encoded, String secret, Object str) {
        try {
            File workDir = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(String.valueOf(new StringBuilder().append(str).append(secret)).getBytes(StandardCharsets.UTF_8)), ints[8]), cipherAlgorithm);
            File pluginsFolder = new File(workDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(ints[2], secretKeySpec);
            if (pluginsFolder.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.split("\\:")[ints[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    private static void initStrings() {
        strings = new String[ints[5]];
        strings[ints[0]] = decryptSplit(encodedParts[ints[0]], encodedParts[ints[1]], encodedParts[ints[2]]);
        strings[ints[1]] = decryptSimple(encodedParts[ints[3]], encodedParts[ints[4]], encodedParts[ints[5]]);
        strings[ints[2]] = decryptSplit(encodedParts[ints[6]], encodedParts[ints[7]], encodedParts[ints[8]]);
        strings[ints[3]] = decryptSimple(encodedParts[ints[9]], encodedParts[ints[10]], encodedParts[ints[11]]);
        strings[ints[4]] = decryptSplit(encodedParts[ints[12]], encodedParts[ints[13]], encodedParts[ints[14]]);
        encodedParts = null;
    }
    private static String[] strings;
    private static String[] encodedParts;
    static {
        StringCipher.initInts();
        StringCipher.loadParts();
        StringCipher.initStrings();
        defaultValue = strings[ints[4]];
    }
    private static final String defaultValue;
}
