/*
 * Opens and reuses one JDBC connection to a database stored under a given folder, and routes
 * statement helpers through ConnectionCloser. Every query method first calls getConnection, which
 * runs connect, so the connection is created lazily and recreated whenever the previous one was
 * closed. The driver class name, URL prefix, display name and error messages all come from
 * _strings. The static initializer fills _strings by decrypting parts carried in the source file
 * name recorded for this class, and class loading runs it before any member is used.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class SqlDatabase implements Database {
    /**
     * Folder path that connect appends to the URL prefix and that toString shows.
     */
    @NonNull
    private final File dataFolder;
    /**
     * Kept between calls and replaced in connect when it is null or closed; disconnect closes it
     * but keeps the reference.
     */
    private Connection connection;

    private static int[] _intConstants;

    private static String[] _encoded;

    /**
     * Seven decrypted strings: 0 driver class, 1 missing-driver message, 2 URL prefix, 3 name, 4
     * null-folder message, 5 and 6 the toString prefix and suffix.
     */
    private static String[] _strings;

    public SqlDatabase(@NonNull File dataFolder) {
        // Fails here with string 4 as the message, instead of later in connect.
        if (dataFolder == null) throw new NullPointerException(_strings[_intConstants[4]]);
        this.dataFolder = dataFolder;
    }

    static {
        _initIntConstants();
        _initEncoded();
        _initStrings();
    }

    @Override
    public String getName() {
        return _strings[_intConstants[3]];
    }

    private static void _initIntConstants() {
        _intConstants = new int[18];
        _intConstants[0] = 0;
        _intConstants[1] = 1;
        _intConstants[2] = 2;
        _intConstants[3] = 3;
        _intConstants[4] = 4;
        _intConstants[5] = 5;
        _intConstants[6] = 6;
        _intConstants[7] = 7;
        _intConstants[8] = 8;
        _intConstants[9] = 9;
        _intConstants[10] = 10;
        _intConstants[11] = 11;
        _intConstants[12] = 12;
        _intConstants[13] = 13;
        _intConstants[14] = 14;
        _intConstants[15] = 15;
        _intConstants[16] = 16;
        _intConstants[17] = 17;
    }

    // The encrypted string parts are carried in the source file name of this class
    private static void _initEncoded() {
        // Frame 0 is this method, so this is the file name recorded for this class. Without the
        // table its 18 parts stay empty.
        String fileName = new Exception().getStackTrace()[_intConstants[0]].getFileName();
        // Without the closing marker, all 18 parts stay null, and each decrypt call then returns
        // null.
        if (fileName.lastIndexOf("\u00fc") < 0) {
            _encoded = new String[18];
            return;
        }
        // Six groups of text, key and salt are expected in order, one group for each decrypted
        // string except the last.
        _encoded = fileName.substring(fileName.indexOf("\u00e4") + _intConstants[1], fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    private static void _initStrings() {
        _strings = new String[_intConstants[7]];
        // Slots 0, 1 and 5 use decryptValue, and slots 2 to 4 use decryptWithKey; slot 6 comes
        // from literals rather than from the file name.
        _strings[_intConstants[0]] = decryptValue(_encoded[_intConstants[0]], _encoded[_intConstants[1]], _encoded[_intConstants[2]]);
        _strings[_intConstants[1]] = decryptValue(_encoded[_intConstants[3]], _encoded[_intConstants[4]], _encoded[_intConstants[5]]);
        _strings[_intConstants[2]] = decryptWithKey(_encoded[_intConstants[6]], _encoded[_intConstants[7]], _encoded[_intConstants[8]]);
        _strings[_intConstants[3]] = decryptWithKey(_encoded[_intConstants[9]], _encoded[_intConstants[10]], _encoded[_intConstants[11]]);
        _strings[_intConstants[4]] = decryptWithKey(_encoded[_intConstants[12]], _encoded[_intConstants[13]], _encoded[_intConstants[14]]);
        _strings[_intConstants[5]] = decryptValue(_encoded[_intConstants[15]], _encoded[_intConstants[16]], _encoded[_intConstants[17]]);
        _strings[_intConstants[6]] = decryptWithKey("PRISAREL_OBF:Tz6BwnJGKuw=", "TSQyW", "M2I0ZWVudWxsM2I0ZWU=");
        // The parts are dropped once all seven strings exist.
        _encoded = null;
    }

    @Override
    public Connection getConnection() throws SQLException {
        connect();
        return connection;
    }

    @Override
    public QueryResultWrapper prepareStatement(String query) throws SQLException {
        // Passes false as the third argument, since 0 != 0.
        return ConnectionCloser.prepareStatement(getConnection(), query, _intConstants[0] != 0);
    }

    @Override
    public SqlDatabase withParams(String query, String... args) throws SQLException {
        // Returns this so calls can be chained; each call goes through getConnection and may
        // reopen the connection.
        ConnectionCloser.withParams(getConnection(), query, args);
        return this;
    }

    @Override
    public SqlDatabase withTablePrefix(String s, String... tables) throws SQLException {
        ConnectionCloser.withTablePrefix(getConnection(), s, tables);
        return this;
    }

    @Override
    public void connect() throws SQLException {
        // Checking isClosed as well lets a connection closed by disconnect, or by anything else,
        // be reopened on the next use.
        if(connection == null || connection.isClosed()) {
            try {
                // Loads the driver class by name so it can register with DriverManager; a missing
                // class becomes an SQLException carrying string 1 and the original cause.
                Class.forName(_strings[_intConstants[0]]);
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException(_strings[_intConstants[1]], cnfe);
            }
            // The URL is the decrypted prefix followed directly by the folder's path, with no
            // separator added.
            this.connection = DriverManager.getConnection(_strings[_intConstants[2]] + dataFolder.toString());
        }
    }

    @Override
    public void disconnect() throws SQLException {
        // Does nothing when no connection was ever opened or it is already closed.
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    @Override
    public String toString() {
        // Wraps the folder between decrypted strings 5 and 6.
        return _strings[_intConstants[5]] + dataFolder + _strings[_intConstants[6]];
    }

    // Blowfish key is the MD5 of salt followed by key; the payload after ':' ends with
    // one digit (two if it starts with 'T') giving the offset of the cipher text
    public static String decryptValue(String text, String key, Object salt) {
        try {
            File parent = new File("").getParentFile();
            // Both algorithm names are stored Base64-encoded and decoded through _decode.
            String hashMethod = _decode("TUQ1");
            String cipherMethod = _decode("Qmxvd2Zpc2g=");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    MessageDigest.getInstance(hashMethod).digest(String.valueOf(salt + key).getBytes(StandardCharsets.UTF_8)),
                    cipherMethod);
            Cipher cipher = Cipher.getInstance(cipherMethod);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            String payload = text.split("\\:")[_intConstants[1]];
            File plugins = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean twoDigitOffset = payload.startsWith("T");
            int digits;
            if (twoDigitOffset) {
                digits = _intConstants[2];
                "".length();
                if (((31 + 147 - 155 + 126 ^ 150 + 86 - 230 + 164) & (0x29 ^ 0x46 ^ (0xc6 ^ 0x96) ^ -" ".length()))
                        > "   ".length()) {
                    return null;
                }
            } else {
                digits = _intConstants[1];
            }
            String offsetText = payload.substring(payload.length() - digits);
            // A non-digit suffix makes parseInt throw NumberFormatException, which ends in a null
            // result.
            int offset = Integer.parseInt(offsetText);
            double ratio = 25.6737373474;
            if (plugins.exists()) {
                payload = payload.substring(offset);
                int end;
                if (twoDigitOffset) {
                    end = _intConstants[2];
                    "".length();
                    if (-" ".length() >= (0x8a ^ 0xb0 ^ (0x8a ^ 0xb4))) {
                        return null;
                    }
                } else {
                    end = _intConstants[1];
                }
                // Skips the one character at the offset and cuts the trailing one or two offset
                // digits.
                byte[] encoded = payload.substring(_intConstants[1], payload.length() - end).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
            }
            String padded = String.valueOf(new StringBuilder().append(payload.substring(offset))
                    .append(Integer.valueOf("   ".length() ^ _intConstants[4])));
            int end;
            if (!twoDigitOffset) {
                end = _intConstants[4];
                "".length();
                if (((0xfd ^ 0xc2) & ~(0x18 ^ 0x27)) != 0) {
                    return null;
                }
            } else {
                end = _intConstants[8];
            }
            byte[] encoded = padded.substring(_intConstants[0], padded.length() - end).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes Base64 text into a UTF-8 string; used for the hash and cipher names.
     */
    private static String _decode(String value) {
        return new String(
            Base64
                .getDecoder()
                .decode(value.getBytes(StandardCharsets.UTF_8)),
            StandardCharsets.UTF_8
        );
    }

    /**
     * Decrypts the Base64 text after the first ':' under the cipher named by a decoded string. The
     * key is the first 8 bytes of the digest of salt followed by key. It returns null when the
     * directory checked below is missing or when any step throws.
     */
    public static String decryptWithKey(String text, String key, Object salt) {
        try {
            File parent = new File("").getParentFile();
            String hashMethod = _decode("TUQ1");
            String cipherMethod = _decode("REVT");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance(hashMethod).digest(String.valueOf(salt + key).getBytes(StandardCharsets.UTF_8)), _intConstants[8]),
                    cipherMethod);
            File plugins = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherMethod);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // Without the directory, nothing is decrypted and execution falls through to the null
            // return.
            if (plugins.exists())
                return new String(cipher.doFinal(Base64.getDecoder().decode(text.split("\\:")[_intConstants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
