/*
 * At class load, reads a table of encrypted string triples from the file name of its own stack
 * frame, decrypts five of them into decodedStrings and derives the replacement and marker
 * characters, a separator and a regex from the results. Every index in the class goes through
 * intConstants, so initIntConstants must run before the table is loaded and decoded.
 * applyCaseMarker rewrites a marker and its following code character. stripMatches replaces each
 * regex match with another decoded string.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class EncodedStringDecoder {

    /**
     * Lookup table through which every index, count and character code in the class is read; most
     * entries hold their own position minus three.
     */
    private static int[] intConstants;
    /**
     * Split table of payload, salt and key triples; set to null once decoding is done.
     */
    private static String[] rawStrings;
    /**
     * Five decoded values: the code-character list at 1, the replacement for stripMatches at 2,
     * the separator at 3 and the regex source at 4.
     */
    private static String[] decodedStrings;

    private static final char replacementChar;
    private static final char caseMarker;
    private static final String separator;
    private static final Pattern markerPattern;

    static {
        // Order matters: loadRawStrings and decodeStrings read their indexes from intConstants,
        // and decodeStrings reads rawStrings.
        initIntConstants();
        loadRawStrings();
        decodeStrings();

        replacementChar = (char) intConstants[4];
        caseMarker = (char) intConstants[0];
        separator = decodedStrings[intConstants[6]];
        markerPattern = Pattern.compile(decodedStrings[intConstants[7]]);
    }

    public static String applyCaseMarker(char marker, @NonNull String text) {
        if (text.isEmpty()) return text;
        char[] chars = text.toCharArray();
        // The bound stops one character early so chars[i + 1] is always in range; a marker in the
        // last position is left unchanged.
        for (int i = intConstants[1]; i < chars.length - intConstants[2]; i++) {
            // indexOf above -1 means the next character appears in the code list at
            // decodedStrings[1]; for example, with '&' as marker and 'K' listed, "x&Ky" becomes
            // "x§ky".
            if (chars[i] == marker && decodedStrings[intConstants[2]].indexOf(chars[i + intConstants[2]]) > intConstants[3]) {
                chars[i] = (char) intConstants[4];
                // the code character after the marker is consumed as well
                i++;
                chars[i] = Character.toLowerCase(chars[i]);
            }
        }
        return new String(chars);
    }

    private static void initIntConstants() {
        intConstants = new int[18];
        intConstants[0] = 0x26;                  // '&'
        intConstants[1] = 0x0;
        intConstants[2] = 0x1;
        intConstants[3] = -0x1;
        intConstants[4] = 0xA7;                  // '§'
        intConstants[5] = 0x2;
        intConstants[6] = 0x3;
        intConstants[7] = 0x4;
        intConstants[8] = 0x5;
        intConstants[9] = 0x6;
        intConstants[10] = 0x7;
        intConstants[11] = 0x8;
        intConstants[12] = 0x9;
        intConstants[13] = 0xA;
        intConstants[14] = 0xB;
        intConstants[15] = 0xC;
        intConstants[16] = 0xD;
        intConstants[17] = 0xE;
    }

    public static String decodeCaseMarkers(String value) {
        return applyCaseMarker((char)intConstants[0], value);
    }

    public static String decryptFromPluginFile(String encryptedText, String saltStr, Object key) {
        try {
            File serverPluginsFolder = new File("").getParentFile();
            MessageDigest messageDigest = MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            String algorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // The key is the digest of key concatenated with saltStr, cut to its first 8 bytes; a
            // null key is concatenated as "null".
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(messageDigest.digest(String.valueOf(key + saltStr).getBytes(StandardCharsets.UTF_8)), intConstants[11]), algorithm);
            File pluginsDir = new File(serverPluginsFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(algorithm);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(intConstants[5], secretKeySpec);
            // With no plugins directory, or on any exception, the method returns null.
            if (pluginsDir.exists()) {
                // Only the part after the first ':' is decoded; an input without ':' throws and
                // leads to null.
                byte[] encrypted = encryptedText.split("\\:")[intConstants[2]].getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public static String decryptPayload(String payload, String saltStr, Object key) {
        try {
            File serverPluginsFolder = new File("").getParentFile();
            MessageDigest messageDigest = MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            String algorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // Unlike decryptFromPluginFile, the full digest is used as the key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(messageDigest.digest(String.valueOf(key + saltStr).getBytes(StandardCharsets.UTF_8)), algorithm);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(intConstants[5], secretKeySpec);
            payload = payload.split("\\:")[intConstants[2]];
            File pluginsDir = new File(serverPluginsFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A leading 'T' means the offset is written as two trailing digits rather than one.
            boolean hash = payload.startsWith("T");
            // trailing digits give the offset where the encoded data starts
            int code = Integer.parseInt(payload.substring(payload.length() - (hash ? intConstants[5] : intConstants[2])));
            if (pluginsDir.exists()) {
                // For example, "TabcZDATA04" gives offset 4, leaving "ZDATA04"; the next line
                // drops the first character and the two digits, giving "DATA".
                payload = payload.substring(code);
                payload = payload.substring(intConstants[2], payload.length() - (hash ? intConstants[5] : intConstants[2]));
                return new String(cipher.doFinal(Base64.getDecoder().decode(payload.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
            // 3 XOR 4 is 7, so the digit 7 is appended before 8 or 4 trailing characters are cut
            // off.
            payload = payload.substring(code) + (intConstants[6] ^ intConstants[7]);
            payload = payload.substring(intConstants[1], payload.length() - (hash ? intConstants[11] : intConstants[7]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(payload.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    public static String stripMatches(String text) {
        // Null input passes through as null; each match is replaced by decodedStrings[2].
        return text == null ? null : markerPattern.matcher(text).replaceAll(decodedStrings[intConstants[5]]);
    }

    private static void decodeStrings() {
        decodedStrings = new String[intConstants[8]];
        // Each slot takes three consecutive table entries as payload, salt and key; slots 0 to 3
        // use decryptPayload and slot 4 uses decryptFromPluginFile on entries 12 to 14.
        decodedStrings[intConstants[1]] = decryptPayload(rawStrings[intConstants[1]], rawStrings[intConstants[2]], rawStrings[intConstants[5]]);
        decodedStrings[intConstants[2]] = decryptPayload(rawStrings[intConstants[6]], rawStrings[intConstants[7]], rawStrings[intConstants[8]]);
        decodedStrings[intConstants[5]] = decryptPayload(rawStrings[intConstants[9]], rawStrings[intConstants[10]], rawStrings[intConstants[11]]);
        decodedStrings[intConstants[6]] = decryptPayload(rawStrings[intConstants[12]], rawStrings[intConstants[13]], rawStrings[intConstants[14]]);
        decodedStrings[intConstants[7]] = decryptFromPluginFile(rawStrings[intConstants[15]], rawStrings[intConstants[16]], rawStrings[intConstants[17]]);
        rawStrings = null;
    }

    // the encrypted strings are embedded in the compiled source file name
    private static void loadRawStrings() {
        // Element 0 is this method's own frame. A name without the table leaves the strings empty.
        String fileName = new Exception().getStackTrace()[intConstants[1]].getFileName();
        // Without the 'ü' end mark, a table of 15 nulls is used, so each decrypt call fails inside
        // its try block and returns null.
        if (fileName.lastIndexOf("ü") < 0) {
            rawStrings = new String[15];
            return;
        }
        // The table lies between the first 'ä' and the last 'ü' and is split on 'ö'; decodeStrings
        // reads 15 entries from it.
        rawStrings = fileName.substring(fileName.indexOf("ä") + intConstants[2], fileName.lastIndexOf("ü")).split("ö");
    }
}
