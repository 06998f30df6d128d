/*
 * Wraps a caller-supplied ConcurrentHashMap as a cache, forwarding lookups, writes, removals and
 * clearing straight to it. The four key-based methods reject a null key with a
 * NullPointerException whose message comes from the static messages array. That array is built
 * once when the class loads. The static initializer fills constants first, then reads the packed
 * encodedParts from this class's source file name, then decrypts those parts into messages.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

class ConcurrentMapCache extends AbstractCache<Object> {

    /**
     * Stored by reference, so getEntries hands back this same map and changes made by the
     * constructor's caller are visible here too.
     */
    final ConcurrentHashMap entries;
    final CacheCommand owner;

    ConcurrentMapCache(CacheCommand cacheCommand, ConcurrentHashMap map) {
        this.owner = cacheCommand;
        this.entries = map;
    }

    @Override
    public Map<String, Object> getEntries() {
        return entries;
    }

    @Override
    public Object get(@NonNull String key) {
        // A message slot is null if its decryption failed, and then the exception carries no
        // message.
        if (key == null) {
            throw new NullPointerException(messages[0]);
        }

        return entries.get(key);
    }

    @Override
    public boolean containsKey(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException(messages[1]);
        }

        return entries.containsKey(key);
    }

    @Override
    public void put(@NonNull String key, Object value) {
        if (key == null) {
            throw new NullPointerException(messages[2]);
        }

        entries.put(key, value);
    }

    @Override
    public void remove(@NonNull String key) {
        if (key == null) {
            throw new NullPointerException(messages[3]);
        }

        entries.remove(key);
    }

    @Override
    public void clear() {
        entries.clear();
    }

    /**
     * Filled only by the static initializer; slots 0 to 3 serve get, containsKey, put and remove
     * in that order.
     */
    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        // Order matters: both later steps index through constants, and initMessages consumes
        // encodedParts, so this sequence cannot be reordered.
        initConstants();
        initEncodedParts();
        initMessages();
    }

    private static void initMessages() {
        // Each decrypt call takes three encoded parts: the packed message and then two key parts.
        messages = new String[constants[4]];
        messages[constants[0]] = decryptFirst(encodedParts[constants[0]], encodedParts[constants[1]], encodedParts[constants[2]]);
        messages[constants[1]] = decryptSecond(encodedParts[constants[3]], encodedParts[constants[4]], encodedParts[constants[5]]);
        messages[constants[2]] = decryptFirst(encodedParts[constants[6]], encodedParts[constants[7]], encodedParts[constants[8]]);
        messages[constants[3]] = decryptSecond(encodedParts[constants[9]], encodedParts[constants[10]], encodedParts[constants[11]]);
        // Released once consumed; nothing reads encodedParts after this point.
        encodedParts = null;
    }

    // The encrypted string constants are packed into the source file name, separated by marker characters.
    private static void initEncodedParts() {
        // The file name comes from the stack frame at index constants[0]; if it has no ü,
        // encodedParts holds twelve nulls and every later decrypt call fails inside split and
        // returns null.
        String fullClassName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fullClassName.lastIndexOf("ü") < 0) {
            encodedParts = new String[12];
            return;
        }
        // Keeps the text after the first ä, skipping one character, up to the last ü, then splits
        // it on ö.
        encodedParts = fullClassName.substring(fullClassName.indexOf("ä") + constants[1], fullClassName.lastIndexOf("ü")).split("ö");
    }

    // Decrypts a packed string constant with a key digested from the two key parts.
    public static String decryptFirst(String encodedMsg, String k, Object j) {
        try {
            String modName = new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes()));
            // new File("") has no parent, so the folder resolves to the Base64-named directory
            // relative to the working directory.
            File userFolder = new File(new File("").getParentFile(), modName);
            Cipher decrypt = Cipher.getInstance(new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            // The key is the digest of j followed by k, so swapping the two parts yields a
            // different key.
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                    .digest((j + k).getBytes(StandardCharsets.UTF_8)), new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));

            // Only the second colon-separated field is decrypted.
            String value = encodedMsg.split("\\:")[constants[1]];
            boolean startsWithT = value.startsWith("T");
            if (userFolder.exists()) {
                // Trailing digits give an offset: two digits if value starts with T, else one; for
                // "pqrsWXYZ4" the offset is 4, so "XYZ" (index 5 up to the digit) is decoded.
                return new String(decrypt.doFinal(Base64.getDecoder().decode(value.substring(Integer.parseInt(value.substring(value.startsWith("T")
                                ? value.length() - constants[2] : value.length() - constants[1])) + constants[1],
                        value.length() - (value.startsWith("T") ? constants[2] : constants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }

            // Without the folder, the body starts at the offset itself, a number is appended, and
            // a fixed count of trailing characters is cut instead.
            value = value.substring(Integer.parseInt(value.substring(value.startsWith("T") ? value.length() - constants[2] : value.length() - constants[1])))
                    + ("   ".length() ^ constants[4]);
            return new String(decrypt.doFinal(Base64.getDecoder().decode(value
                    .substring(0, value.length() - (startsWithT ? constants[8] : constants[4]))
                    .getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including bad Base64, padding or a missing field, yields null rather
            // than an exception.
            e.printStackTrace();
            return null;
        }
    }

    // Decrypts a packed string constant with a truncated key digested from the two key parts.
    public static String decryptSecond(String encodedMsg, String k, Object j) {
        try {
            File userFolder = new File(new File("").getParentFile(), new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher decrypt = Cipher.getInstance(new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // Uses only the first constants[8] bytes of the digest as the key.
            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(new String(Base64.getDecoder()
                    .decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).digest((j + k).
                            getBytes(StandardCharsets.UTF_8)), constants[8]),
                    new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));

            // Unlike decryptFirst, this returns null outright when the folder is absent.
            if (!userFolder.exists()) {
                return null;
            }

            return new String(decrypt.doFinal(Base64.getDecoder().decode(encodedMsg.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initConstants() {
        // Slots 1 to 3 are 1, 2 and 3 from string lengths; the rest come from integer arithmetic.
        constants = new int[12];
        constants[0] = (0x42 ^ 5) & ~(0x63 ^ 0x24);
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        constants[4] = 32 + 157 - 179 + 168 ^ 101 + 50 - 107 + 138;
        constants[5] = 0x20 ^ 0x77 ^ (0x5f ^ 0xd);
        constants[6] = 0x59 ^ 0x52 ^ (0xc ^ 1);
        constants[7] = 63 + 76 - 122 + 152 ^ 119 + 126 - 237 + 166;
        constants[8] = 0x56 ^ 0x5e;
        constants[9] = 0x52 ^ 0x64 ^ (0x98 ^ 0xa7);
        constants[10] = 108 + 41 - 120 + 106 ^ 121 + 20 - 25 + 25;
        constants[11] = 0x7a ^ 0x71;
    }

}
