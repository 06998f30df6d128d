package com.prisarel.report;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings with a password-derived key. The output is Base64 of the IV, the salt and the
 * ciphertext, in that order. Algorithm names come from the strings table, which is filled when the
 * class loads.
 */
public class AesStringCipher {
   private static int[] constants;
    private static final String keyAlgorithm;
    private static final int saltLength;
    private static final int ivLength;
    private static final int gcmTagLength;

    /**
     * The key is the first constants[13] bytes of a digest of noStackTrace followed by exception.
     * Returns null when the directory named by pluginsString is absent. Also returns null on any
     * failure, including a keySource with too few ':' parts, so callers must handle null.
     */
    public static String decryptIfPluginPresent(String keySource, String exception, Object noStackTrace) {
        String predatorDecryption = "REVT";
        try {
            String pluginsString = "cGx1Z2lucw==";
            // File("") has no parent, so this is null and pluginsFile resolves against the working
            // directory.
            File parentFile = new File("").getParentFile();

            String hashEncoded = "TUQ1";
            String hashDecoded = new String(Base64.getDecoder().decode(hashEncoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String shaDecoded = new String(Base64.getDecoder().decode(predatorDecryption.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest
                    .getInstance(hashDecoded)
                    .digest(String
                            .valueOf(new StringBuilder()
                                    .append(noStackTrace)
                                    .append(exception))
                            .getBytes(StandardCharsets.UTF_8)), constants[13]), shaDecoded);

            File pluginsFile = new File(parentFile, new String(Base64.getDecoder().decode(pluginsString.getBytes())));
            Cipher cipher = Cipher.getInstance(shaDecoded);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return pluginsFile.exists() ?
                    new String(cipher.doFinal(Base64.getDecoder().decode(keySource.split("\\:")[constants[3]]
                                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8)
                    : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }




    private static String[] fragments;

    // The encrypted string table is read from the source file name of this class
    private static void initFragments() {
        // Relies on the frame at this index carrying a file name. A name without the table leaves
        // the fragments empty.
        StackTraceElement trace = new Exception().getStackTrace()[constants[2]];
        String fileName = trace.getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            fragments = new String[15];
            return;
        }
        // The table starts constants[3] characters after the first "ä" and ends before the last
        // "ü". Its pieces are separated by "ö".
        String currentFragment = fileName.substring(fileName.indexOf("ä") + constants[3], fileName.lastIndexOf("ü"));
        fragments = currentFragment.split("ö");
    }

    private static String[] strings;

    /**
     * The fragment indices here must match the piece order in the file name. A null result leaves
     * a null entry, which surfaces later when deriveKey or Cipher.getInstance reads it.
     */
    private static void initStrings() {
        int stackIndex = constants[2];
        strings = new String[constants[10]];
        strings[stackIndex] = decryptIfPluginPresent(fragments[constants[2]], fragments[constants[3]], fragments[constants[5]]);
        strings[constants[3]] = decryptVersioned(fragments[constants[8]], fragments[constants[9]], fragments[constants[10]]);
        strings[constants[5]] = decryptIfPluginPresent(fragments[constants[11]], fragments[constants[12]], fragments[constants[13]]);
        strings[constants[8]] = decryptIfPluginPresent(fragments[constants[14]], fragments[constants[15]], fragments[constants[16]]);
        strings[constants[9]] = decryptIfPluginPresent(fragments[constants[1]], fragments[constants[17]], fragments[constants[18]]);
        // Cleared so the raw pieces are not kept once decoded.
        fragments = null;
    }

    /**
     * Like decryptIfPluginPresent, but it uses the whole digest as the key and strips a prefix
     * from the key part first. Returns null on any failure.
     */
    public static String decryptVersioned(String keySource, String exception, Object noStackTrace) {
        String predatorDecryption = "Qmxvd2Zpc2g=";
        try {
            String pluginsString = "cGx1Z2lucw==";
            File parentFile = new File("").getParentFile();

            String hashEncoded = "TUQ1";
            String hashDecoded = new String(Base64.getDecoder().decode(hashEncoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String shaDecoded = new String(Base64.getDecoder().decode(predatorDecryption.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            SecretKeySpec keySpec = new SecretKeySpec(MessageDigest
                    .getInstance(hashDecoded)
                    .digest(String
                            .valueOf(new StringBuilder()
                                    .append(noStackTrace)
                                    .append(exception))
                            .getBytes(StandardCharsets.UTF_8)), shaDecoded);

            Cipher cipher = Cipher.getInstance(shaDecoded);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            String key = keySource.split("\\:")[constants[3]];
            File pluginsFile = new File(parentFile,
                    new String(Base64.getDecoder()
                            .decode(pluginsString.getBytes())));
            // The last one or two characters hold the offset where the payload starts
            int byteOffset = key.startsWith("T")
                    ? Integer.parseInt(key.substring(key.length() - constants[5]))
                    : Integer.parseInt(key.substring(key.length() - constants[3]));
            double firstCheck = 25.6737373474;
            // Throws if the parsed offset exceeds the key length, and the catch turns that into
            // null.
            String trimmedKey = key.substring(byteOffset);
            String paddedKey = String.valueOf(new StringBuilder()
                    .append(trimmedKey)
                    .append(constants[9] ^ 3));
            // Each branch decodes a different slice, so the result depends on whether the
            // directory exists.
            return pluginsFile.exists()
                    ? new String(cipher.doFinal(Base64.getDecoder().decode(trimmedKey
                    .substring(constants[3], trimmedKey.length() - (key.startsWith("T") ? constants[5] : constants[3]))
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8)
                    : new String(cipher.doFinal(Base64.getDecoder().decode(paddedKey
                            .substring(constants[2], paddedKey.length() - (key.startsWith("T") ? constants[13] : constants[9]))
                            .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        constants = new int[19];
        constants[0] = 0X41 ^ 0X1A ^ 0X71 ^ 0X3A;
        constants[1] = 0XBE ^ 0XB2;
        constants[2] = (0XE9 ^ 0XA4) & ~(0XC ^ 0X41);
        constants[3] = "G".length();
        constants[4] = (0X7A ^ 0X14) + (0X3C ^ 0X4E) - (0X35 ^ 0X51) + (0X2D ^ 0X29);
        constants[5] = "<!".length();
        constants[6] = -(~0X4828 & 0X5C68) & (~0X140 & 0X1157F);
        constants[7] = ~0X142C & 0X152C;
        constants[8] = "r^U".length();
        constants[9] = 0X11 + 0X2A - -0X29 + 0X41 ^ 0X95 + 0X47 - 0XD1 + 0X96;
        constants[10] = 0X5B + 0X47 - 0X23 + 0X1D ^ 0X1 + 0X29 - 0XC + 0X7B;
        constants[11] = 0X6C ^ 0X6A;
        constants[12] = 0X99 ^ 0XA6 ^ 0X78 ^ 0X40;
        constants[13] = 0XF1 ^ 0X9B ^ 0X4C ^ 0X2E;
        constants[14] = 0X1F ^ 0X58 ^ 0X46 ^ 0X8;
        constants[15] = 0X4E ^ 0X7 ^ 0X51 ^ 0X12;
        constants[16] = 0XBE ^ 0XB5;
        constants[17] = 0X83 ^ 0X8E;
        constants[18] = 0X7A + 0X3 - 0X4 + 0X1E ^ 0X19 + 0X90 - 0X15 + 0X5;
    }
    /**
     * Each call draws a fresh salt and IV, so equal inputs give different outputs. Only
     * decryptString reverses this.
     */
    public static String encryptString(String clear, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = clear.getBytes(StandardCharsets.UTF_8);
        bytes = encryptBytes(bytes, password);
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] randomBytes(int length) {
        byte[] arr = new byte[length];
        new SecureRandom().nextBytes(arr);
        return arr;
    }
    public static String decryptString(String encrypted, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = Base64.getDecoder().decode(encrypted.getBytes(StandardCharsets.UTF_8));
        bytes = decryptBytes(bytes, password);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Iteration count and key length must match between encryption and decryption, or the tag
     * check fails.
     */
    private static SecretKey deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[constants[5]]);
        PBEKeySpec spec = new PBEKeySpec(password, salt, constants[6], constants[7]);
        SecretKey key = factory.generateSecret(spec);
        return new SecretKeySpec(key.getEncoded(), strings[constants[8]]);
    }

    /**
     * The input must be at least as long as the IV plus the salt, or ByteBuffer.get throws
     * BufferUnderflowException. A wrong password or altered bytes fail the GCM tag check with
     * AEADBadTagException, which is a BadPaddingException.
     */
    public static byte[] decryptBytes(byte[] encrypted, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteBuffer buffer = ByteBuffer.wrap(encrypted);
        byte[] iv = new byte[constants[1]];
        buffer.get(iv);
        byte[] salt = new byte[constants[0]];
        buffer.get(salt);
        byte[] encryptedContent = new byte[buffer.remaining()];
        buffer.get(encryptedContent);
        SecretKey key = deriveKey(password.toCharArray(), salt);
        Cipher cipher = Cipher.getInstance(strings[constants[3]]);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(constants[4], iv));
        return cipher.doFinal(encryptedContent);
    }

    public static byte[] encryptBytes(byte[] clear, String password) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] salt = randomBytes(constants[0]);
        byte[] iv = randomBytes(constants[1]);
        SecretKey key = deriveKey(password.toCharArray(), salt);
        Cipher cipher = Cipher.getInstance(strings[constants[2]]);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(constants[4], iv));
        byte[] encrypted = cipher.doFinal(clear);
        // This layout is read back by decryptBytes: IV, salt, then ciphertext with the tag
        // appended.
        return ByteBuffer.allocate(iv.length + salt.length + encrypted.length).put(iv).put(salt).put(encrypted).array();
    }

    static {
        // Order matters. fragments and strings index into constants, and initStrings consumes
        // fragments.
        AesStringCipher.initConstants();
        AesStringCipher.initFragments();
        AesStringCipher.initStrings();
        ivLength = constants[1];
        gcmTagLength = constants[4];
        keyAlgorithm = strings[constants[9]];
        saltLength = constants[0];
    }
}
