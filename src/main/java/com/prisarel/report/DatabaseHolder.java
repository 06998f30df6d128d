/*
 * Keeps one process-wide Database connection in a static field. setConnection connects the given
 * database before storing it, and close disconnects the stored one and clears the field.
 * getConnection returns whatever is currently held, or null. A static initializer builds the
 * null-argument message the same way ConcurrentMapCache does: it reads the parts packed into this
 * class's source file name and decrypts them into messages.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public final class DatabaseHolder {

    /**
     * Null until setConnection succeeds and again after close completes.
     */
    private static Database connection;

    public static Database getConnection() {
        return connection;
    }

    public static void setConnection(@NonNull Database DatabaseConnection) throws SQLException {
        if (DatabaseConnection == null) {
            throw new NullPointerException(messages[0]);
        }

        // The field is assigned only after connect returns, so a throwing connect leaves the
        // earlier reference in place.
        DatabaseConnection.connect();
        connection = DatabaseConnection;
    }

    public static void close() throws SQLException {
        // Calling close with nothing held, or a second time, does nothing.
        if (connection != null) {
            connection.disconnect();
            // Cleared only after disconnect returns; if it throws, the reference stays set.
            connection = null;
        }
    }
    

    private static String[] messages;
    private static String[] encodedParts;
    private static int[] constants;

    static {
        initConstants();
        initEncodedParts();
        initMessages();
    }

    private static void initMessages() {
        // Holds a single message, used by setConnection.
        messages = new String[constants[1]];
        messages[constants[0]] = decrypt(encodedParts[constants[0]], encodedParts[constants[1]], encodedParts[constants[2]]);
        encodedParts = null;
    }

    // The encrypted string constants are packed into the source file name, separated by marker characters.
    private static void initEncodedParts() {
        String fullClassName = new Exception().getStackTrace()[constants[0]].getFileName();
        if (fullClassName.lastIndexOf("ü") < 0) {
            // Without the ü marker, three null parts make decrypt fail in split and return null,
            // so the message is null.
            encodedParts = new String[3];
            return;
        }
        encodedParts = fullClassName.substring(fullClassName.indexOf("ä") + constants[1], fullClassName.lastIndexOf("ü")).split("ö");
    }

    // Decrypts a packed string constant with a key digested from the two key parts.
    public static String decrypt(String encodedMsg, String k, Object j) {
        try {
            String modName = new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes()));
            File userFolder = new File(new File("").getParentFile(), modName);
            Cipher decrypt = Cipher.getInstance(new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance(new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                    .digest((j + k).getBytes(StandardCharsets.UTF_8)), new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)));

            // The second colon-separated field is decoded; trailing digits, two if the field
            // starts with T, give the offset of the Base64 body.
            String value = encodedMsg.split("\\:")[constants[1]];
            boolean startsWithT = value.startsWith("T");
            // The folder is resolved relative to the working directory, and its existence picks
            // which trimming rule is applied.
            if (userFolder.exists()) {
                return new String(decrypt.doFinal(Base64.getDecoder().decode(value.substring(Integer.parseInt(value.substring(value.startsWith("T") ? value.length() - constants[2] : value.length() - constants[1])) + constants[1], value.length() - (value.startsWith("T") ? constants[2] : constants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }

            value = value.substring(Integer.parseInt(value.substring(value.startsWith("T") ? value.length() - constants[2] : value.length() - constants[1]))) + ("   ".length() ^ constants[3]);
            return new String(decrypt.doFinal(Base64.getDecoder().decode(value.substring(0, value.length() - (startsWithT ? constants[4] : constants[3])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and turned into a null message.
            return null;
        }
    }

    private static void initConstants() {
        // Slots 1 and 2 hold 1 and 2 from string lengths; the others are computed.
        constants = new int[5];
        constants[0] = (53 + 123 - 125 + 83 ^ 0 + 97 - -41 + 32) & (" ".length() ^ (0x35 ^ 0x18) ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = 108 + 102 - 144 + 127 ^ 42 + 123 - 72 + 104;
        constants[4] = 64 + 56 - 32 + 52 ^ 8 + 104 - 101 + 121;
    }

}
