package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

/**
 * Static state is filled once at class load, and a failure there surfaces as
 * ExceptionInInitializerError.
 */
public class CryptoHelper {

    private static int[] intConstants;
    private static String[] decodedStrings;
    private static String[] splitParts;

    static {
        // Order matters: the other two steps index intConstants, and initStrings reads the
        // splitParts that loadParts sets.
        initIntConstants();
        loadParts();
        initStrings();
    }

    public static boolean isClassAvailable(String first, String... alternatives) {
        return loadClass(first, alternatives) != null;
    }

    @Nullable
    public static Class<?> loadClass(@NonNull String first, @NonNull String... alternatives) {
        if (first == null) {
            // The message comes from decodedStrings, which is null if its decryption failed.
            throw new NullPointerException(decodedStrings[intConstants[1]]);
        }
        if (alternatives == null) {
            throw new NullPointerException(decodedStrings[intConstants[0]]);
        }
        try {
            return Class.forName(first);
        } catch (ClassNotFoundException exception) {
            for (String alternative : alternatives) {
                try {
                    return Class.forName(alternative);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        }
    }

    public static boolean hasMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        try {
            // Only methods declared by cls itself count; inherited ones do not.
            cls.getDeclaredMethod(methodName, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean hasMethod(Class<?> cls, String methodName) {
        try {
            // A zero-length array, so this matches only a method with no parameters.
            cls.getDeclaredMethod(methodName, new Class[intConstants[1]]);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static String decryptString(String data, String keySuffix, Object keyPrefix) {
        try {
            // The parent of an empty path is null, so markerFile resolves against the working
            // directory.
            File parentFile = new File("").getParentFile();
            String algorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String transform = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The key is the digest of keyPrefix's string form followed by keySuffix; a null
            // prefix becomes "null".
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(algorithm).digest(String.valueOf(keyPrefix + keySuffix).getBytes(StandardCharsets.UTF_8)), transform);
            Cipher cipher = Cipher.getInstance(transform);
            cipher.init(intConstants[2], secretKeySpec);

            // Only the second colon-separated field is used; with no colon, the exception is
            // caught and null returned.
            String[] split = data.split("\\:");
            String payload = split[intConstants[0]];
            File markerFile = new File(parentFile, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            // A leading "T" means the start offset is stored in the last two characters instead of one
            boolean longOffset = payload.startsWith("T");
            // Example: payload "xx#DATA2" has offset 2, and with the marker present yields "DATA".
            int startPos = Integer.parseInt(payload.substring(payload.length() - (longOffset ? intConstants[2] : intConstants[0])));
            if (markerFile.exists()) {
                payload = payload.substring(startPos);
                return new String(cipher.doFinal(Base64.getDecoder().decode(payload.substring(intConstants[0], payload.length() - (longOffset ? intConstants[2] : intConstants[0])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
            // 3 ^ 4 is 7, so "7" is appended; the slice starts at 0 and drops the last 4
            // characters, or 8 for a "T" payload.
            payload = payload.substring(startPos).concat(String.valueOf(3 ^ intConstants[4]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(payload.substring(intConstants[1], payload.length() - (longOffset ? intConstants[6] : intConstants[4])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public static String decryptWithTruncatedKey(String data, String keySuffix, Object keyPrefix) {
        try {
            File parentFile = new File("").getParentFile();
            String algorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String transform = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The digest is cut to its first 8 bytes before building the key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(algorithm).digest(String.valueOf(keyPrefix + keySuffix).getBytes(StandardCharsets.UTF_8)), intConstants[6]), transform);
            File markerFile = new File(parentFile, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(transform);
            cipher.init(intConstants[2], secretKeySpec);
            // Without the marker file nothing is decrypted and null is returned.
            if (markerFile.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder().decode(data.split("\\:")[intConstants[0]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    // The encrypted parts are carried in this class's source file name attribute
    private static void loadParts() {
        // Index 0 is this method's own frame. A name without the table leaves every part empty.
        String fileName = new Exception().getStackTrace()[intConstants[1]].getFileName();
        if (fileName.lastIndexOf("\u00fc") < 0) {
            splitParts = new String[6];
            return;
        }
        // Expects at least six parts, read by initStrings.
        splitParts = fileName.substring(fileName.indexOf("\u00e4") + intConstants[0], fileName.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static void initIntConstants() {
        intConstants = new int[7];
        intConstants[0] = 1;
        intConstants[1] = 0;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 8;
    }

    private static void initStrings() {
        decodedStrings = new String[intConstants[2]];
        decodedStrings[intConstants[1]] = decryptString(splitParts[intConstants[1]], splitParts[intConstants[0]], splitParts[intConstants[2]]);
        decodedStrings[intConstants[0]] = decryptWithTruncatedKey(splitParts[intConstants[3]], splitParts[intConstants[4]], splitParts[intConstants[5]]);
        // Dropped once both strings are decrypted.
        splitParts = null;
    }

}
