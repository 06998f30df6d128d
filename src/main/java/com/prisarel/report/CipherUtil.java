/*
 * Decrypts two message texts while the class is being loaded and uses them as the error messages
 * of a case-insensitive prefix filter over command arguments. The static block fills an integer
 * table and reads encoded pieces out of this class's own source file name. It then decrypts two of
 * those texts and discards the pieces. Both decrypt methods build a key by hashing the salt's
 * string form followed by the secret. They Base64-decode the field after the first colon and
 * return null on any failure.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class CipherUtil {

    /**
     * Filled by initParts, read by position in initTexts, then set to null, so it is only valid
     * during class initialisation.
     */
    private static String[] parts;
    /**
     * Sized two; entries stay null when decryption fails or no pieces were found.
     */
    private static String[] texts;
    /**
     * Every other member indexes through this table, so initConstants must run before anything
     * else touches the class.
     */
    private static int[] constants;

    public static List<String> filterByPrefix(@NonNull List<String> values, @NonNull String[] commandArgs) {
        if (values == null) {
            throw new NullPointerException(texts[constants[0]]);
        }
        if (commandArgs == null) {
            throw new NullPointerException(texts[constants[1]]);
        }
        if (commandArgs.length == 0) {
            // Returns the caller's own list, not a copy; the empty-prefix case below does the
            // same.
            return values;
        }
        // constants[1] is 1, so this reads the last argument. Example: args {"list", "Ab"} with
        // values ["abc", "Xyz"] gives prefix "ab" and returns ["abc"].
        String prefix = commandArgs[commandArgs.length - constants[1]].toLowerCase();
        if (prefix.isEmpty()) {
            return values;
        }
        return values.stream().filter(value -> value.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
    }

    private static void initConstants() {
        constants = new int[7];
        constants[0] = (95 + 55 - 57 + 72 ^ 68 + 29 - -19 + 17) & (0x15 ^ 0x42 ^ (0xb5 ^ 0xc2) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        constants[4] = 0x15 ^ 0x11;
        constants[5] = 111 + 107 - 169 + 138 ^ 171 + 90 - 176 + 105;
        constants[6] = 0x7f ^ 0x5f ^ (0x77 ^ 0x5f);
    }

    // The encoded parts are carried in this class's source file name.
    private static void initParts() {
        // The marker characters below must appear in the file name for a table; without them
        // every part initTexts reads stays empty.
        String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
        // Without the closing marker, parts becomes six null entries and initTexts passes those
        // nulls on.
        if (fileName.lastIndexOf("\u00fc") < 0) {
            parts = new String[6];
            return;
        }
        // Keeps the text after the first opening marker and before the last closing marker, then
        // splits it; initTexts needs at least six pieces.
        parts = fileName.substring(fileName.indexOf("\u00e4") + constants[1], fileName.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static void initTexts() {
        texts = new String[constants[2]];
        texts[constants[0]] = decryptValue(parts[constants[0]], parts[constants[1]], parts[constants[2]]);
        texts[constants[1]] = decryptLine(parts[constants[3]], parts[constants[4]], parts[constants[5]]);
        // The raw pieces are released once both texts exist.
        parts = null;
    }

    public static String decryptLine(String encoded, String secret, Object salt) {
        try {
            File baseDir = new File("").getParentFile();
            String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherName = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String keySource = String.valueOf((new StringBuilder()).append(salt).append(secret));
            // Swapping salt and secret changes the key source, so the argument order matters.
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(digestName).digest(keySource.getBytes(StandardCharsets.UTF_8)), cipherName);
            Cipher cipher = Cipher.getInstance(cipherName);
            // constants[2] is 2, which is the value of Cipher.DECRYPT_MODE.
            cipher.init(constants[2], key);
            // An input with no colon throws here, and the method then returns null.
            String payload = encoded.split("\\:")[constants[1]];
            File pluginsDir = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A payload that starts with "T" keeps its offset in the last two characters; any
            // other payload keeps it in the last one.
            boolean tagged = payload.startsWith("T");
            String source = payload;
            int length = payload.length();
            int suffixLength;
            if (tagged) {
                suffixLength = constants[2];
                "".length();
                if (-" ".length() > 0) {
                    return null;
                }
            } else {
                suffixLength = constants[1];
            }

            // The trailing digits of the payload hold the offset of the encoded data
            String offsetText = source.substring(length - suffixLength);
            // Example: untagged "xQUJD2" gives offset 2; the directory branch keeps "UJD2", then
            // trims one character from each end, leaving "JD" to decode.
            int offset = Integer.parseInt(offsetText);
            double unusedFactor = 25.6737373474;
            // The path is resolved from the working directory, because the parent of the
            // empty-path File is null.
            if (pluginsDir.exists()) {
                payload = payload.substring(offset);
                String trimmed = payload;
                int start = constants[1];
                int end = payload.length();
                int tail;
                if (tagged) {
                    tail = constants[2];
                    "".length();
                    if (-" ".length() > "  ".length()) {
                        return null;
                    }
                } else {
                    tail = constants[1];
                }

                byte[] data = trimmed.substring(start, end - tail).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
            } else {
                // When the directory is missing, a table-derived number is appended and the trim
                // lengths also come from the table.
                String padded = String.valueOf((new StringBuilder()).append(payload.substring(offset))
                        .append(Integer.valueOf("   ".length() ^ constants[4])));
                int start = constants[0];
                int end = padded.length();
                int tail;
                if (!tagged) {
                    tail = constants[4];
                    "".length();
                    if ("  ".length() == " ".length()) {
                        return null;
                    }
                } else {
                    tail = constants[6];
                }

                byte[] data = padded.substring(start, end - tail).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A malformed payload, an unparsable offset, or a wrong key or padding all end here as
            // null.
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptValue(String encoded, String secret, Object salt) {
        try {
            File baseDir = new File("").getParentFile();
            String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String keySource = String.valueOf((new StringBuilder()).append(salt).append(secret));
            // Only the leading constants[6] bytes of the digest form the key.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestName).digest(keySource.getBytes(StandardCharsets.UTF_8)), constants[6]), cipherName);
            File pluginsDir = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherName);
            cipher.init(constants[2], key);
            // Decrypted text is returned only when that directory exists; otherwise control
            // reaches the final null.
            if (pluginsDir.exists()) {
                byte[] data = encoded.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        "".length();
        if (((0xf7 ^ 0x8d ^ (0xa ^ 0x20)) & (0x5d ^ 0x59 ^ (0x1f ^ 0x4b) ^ -" ".length())) >= " ".length()) {
            return null;
        }
        return null;
    }

    static {
        // initParts indexes constants, and initTexts reads parts, so this order is required.
        initConstants();
        initParts();
        initTexts();
    }
}
