/*
 * A JDBC-backed Database that holds either one plain Connection opened through DriverManager or,
 * when the transactional flag is set, a TransactionConnection that it opens once and reuses.
 * Because getConnection calls connect first, callers always get a connection opened on demand. The
 * query helpers hand that connection to ConnectionCloser and close it afterwards only in
 * transactional mode. Fixed text such as the driver class name, exception messages and toString
 * labels comes from a static string table. A static initializer fills it once, before any instance
 * is used.
 */
package com.prisarel.report;

import com.google.errorprone.annotations.CheckReturnValue;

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

import lombok.Getter;
import lombok.NonNull;

public class JdbcDatabase implements Database {

    //<editor-fold desc="<Obfuscation>">
    private static int[] intTable;

    private static String[] stringTable;

    private static String[] splitTable;

    /**
     * Builds 18 small integers from constant expressions; the rest of the class indexes through
     * them. For example, entry 0 works out to 0x61 & ~0x61 = 0, entry 8 to 0xC6 ^ 0xCE = 8, and
     * entry 15 to 3 ^ 0x0C = 15.
     */
    private static void initIntTable() {
        intTable = new int[18];
        intTable[0] = -" ".length() & ((0xB9 ^ 0xB3 ^ (0xC5 ^ 0xAE)) & (0x80 ^ 0xA8 ^ (0x53 ^ 0x1A) ^ -" ".length()));
        intTable[1] = " ".length();
        intTable[2] = "  ".length();
        intTable[3] = "   ".length();
        intTable[4] = 0x56 ^ 0x52;
        intTable[5] = " ".length() ^ ("   ".length() ^ (0x9B ^ 0x9C));
        intTable[6] = "   ".length() ^ (0x4F ^ 0x4A);
        intTable[7] = "   ".length() ^ (0xEA ^ 0xEE);
        intTable[8] = 0xC6 ^ 0xCE;
        intTable[9] = " ".length() ^ (0xA0 ^ 0xA8);
        intTable[10] = "   ".length() ^ (0x5C ^ 0x55);
        intTable[11] = "  ".length() ^ (0x15 ^ 0x08) ^ (0x2C ^ 0x38);
        intTable[12] = "   ".length() ^ (0x1B ^ 0x14);
        intTable[13] = 0xEC ^ 0xE5 ^ (0x83 ^ 0x87);
        intTable[14] = "   ".length() ^ (0x93 ^ 0x9E);
        intTable[15] = "   ".length() ^ (0x61 ^ 0x6D);
        intTable[16] = 0x4 ^ 0x14;
        intTable[17] = "   ".length() ^ (0x79 ^ 0x6B);
    }

    // The encrypted string parts are packed into the source file name recorded in the stack trace.
    private static void initSplitTable() {
        // Index 0 of a new exception's stack trace is this method's own frame, so this is the
        // source file name recorded for this class.
        String name = new Exception().getStackTrace()[intTable[0]].getFileName();
        // Without the closing marker every split part stays null, so the first six string entries
        // are built from null inputs and come out null.
        if (name.lastIndexOf("ü") < 0) {
            splitTable = new String[18];
            return;
        }
        // Takes the text after the first "ä" up to the last "ü" and splits it on "ö";
        // initStringTable reads parts 0 to 17 in groups of three.
        splitTable = name.substring(name.indexOf("ä")
                + intTable[1], name.lastIndexOf("ü")).split("ö");
    }
    //</editor-fold>

    @Getter
    @NonNull private final String url, user, password;

    /**
     * Chooses the connection source at the next connect or getConnection call, so a change made
     * after connecting still takes effect on the next call.
     */
    private boolean transactional;
    private Connection connection;

    private TransactionConnection transactionConnection;
    private ConnectionCloser sqlHelper;

    @NonNull
    public String getUrl() {
        return url;
    }

    /**
     * Returns this so the setter can be chained right after the constructor.
     */
    public JdbcDatabase setTransactional(boolean transactional) {
        this.transactional = transactional;
        return this;
    }

    /**
     * The explicit checks make a null argument throw a NullPointerException whose message comes
     * from string entries 5, 6 and 7.
     */
    public JdbcDatabase(@NonNull String url, @NonNull String user, @NonNull String password) {
        if (url == null) {
            throw new NullPointerException(stringTable[intTable[5]]);
        }
        if (user == null) {
            throw new NullPointerException(stringTable[intTable[6]]);
        }
        if (password == null) {
            throw new NullPointerException(stringTable[intTable[7]]);
        }
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public JdbcDatabase(String host, String database, String user, String password) {
        // The URL is entry 0, then the host, then entry 1, then the database name; host "h" and
        // database "d" give entry0 + "h" + entry1 + "d".
        this.url = stringTable[0] + host + stringTable[1] + database;
        this.user = user;
        this.password = password;
    }

    @Override
    public void disconnect() throws SQLException {
        // The transaction connection is closed first, then the plain connection, and the plain one
        // only if it is still open.
        if (transactionConnection != null) {
            transactionConnection.close();
        }
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    @Override
    public void connect() throws SQLException {
        if (transactional) {
            // In transactional mode one TransactionConnection is opened and then reused by every
            // later call.
            if (transactionConnection == null) {
                transactionConnection = new TransactionConnection().open(this);
            }
        } else if (connection == null || connection.isClosed()) {
            try {
                // Loading the driver class by name lets DriverManager find it; if the class is
                // missing, the failure is rethrown as an SQLException with the cause attached.
                Class.forName(stringTable[2]);
            } catch (ClassNotFoundException e) {
                throw new SQLException(stringTable[3], e);
            }
            connection = DriverManager.getConnection(url, user, password);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // connect() runs on every call and only opens a connection when none is usable.
        connect();
        return transactional ? transactionConnection.getConnection() : connection;
    }

    @Override
    public JdbcDatabase withTablePrefix(String query, String... prefix) throws SQLException {
        Connection con = getConnection();
        try {
            ConnectionCloser.withTablePrefix(con, query, prefix);
        } finally {
            // Only a connection borrowed from the TransactionConnection is closed after each call,
            // and the finally block closes it even when the query throws; the plain connection
            // stays open until disconnect.
            if (transactional) {
                ConnectionCloser.close(con);
            }
        }
        return this;
    }

    @Override
    public JdbcDatabase withParams(String query, String... params) throws SQLException {
        Connection con = getConnection();
        try {
            ConnectionCloser.withParams(con, query, params);
        } finally {
            if (transactional) {
                ConnectionCloser.close(con);
            }
        }
        return this;
    }

    @CheckReturnValue
    @Override
    public QueryResultWrapper prepareStatement(String query) throws SQLException {
        // The transactional flag lets ConnectionCloser decide how to handle the connection once
        // the result is consumed, so the returned wrapper must be used.
        return ConnectionCloser.prepareStatement(getConnection(), query, transactional);
    }

    @Override
    public String getName() {
        return stringTable[4];
    }

    static {
        // The order matters: initSplitTable reads the int table, and initStringTable reads both
        // tables before discarding the split parts.
        initIntTable();
        initSplitTable();
        initStringTable();
    }

    private static void initStringTable() {
        // The size is entry 15, which is 15, so indices 0 to 14 match the assignments below;
        // decryptString fills entries 0, 1, 2, 10, 11, 12 and 14, and decryptPluginString fills
        // the rest.
        stringTable = new String[intTable[15]];
        stringTable[intTable[0]] = decryptString(splitTable[intTable[0]], splitTable[intTable[1]], splitTable[intTable[2]]);
        stringTable[intTable[1]] = decryptString(splitTable[intTable[3]], splitTable[intTable[4]], splitTable[intTable[5]]);
        stringTable[intTable[2]] = decryptString(splitTable[intTable[6]], splitTable[intTable[7]], splitTable[intTable[8]]);
        stringTable[intTable[3]] = decryptPluginString(splitTable[intTable[9]], splitTable[intTable[10]], splitTable[intTable[11]]);
        stringTable[intTable[4]] = decryptPluginString(splitTable[intTable[12]], splitTable[intTable[13]], splitTable[intTable[14]]);
        stringTable[intTable[5]] = decryptPluginString(splitTable[intTable[15]], splitTable[intTable[16]], splitTable[intTable[17]]);
        stringTable[intTable[6]] = decryptPluginString("PRISAREL_OBF:Tk4dAvtTMiyB42FtEMceu6SeJLxsnPQV1bNK/PtPIzBKir0SIe2wlQ==", "QxLxn", "N2Y2NWFudWxsN2Y2NWE=");
        stringTable[intTable[7]] = decryptPluginString("PRISAREL_OBF:1XMfrw8MhI/xckK4X8+oqpuBme0bZ/cDE8v1BkJ/PZe8vukAejpiUw==", "gtBzh", "ZDA3NmRudWxsZDA3NmQ=");
        stringTable[intTable[8]] = decryptPluginString("PRISAREL_OBF:AARqzaxU5PnLidOpsKBIgA==", "XoWxb", "OWNiN2ZudWxsOWNiN2Y=");
        stringTable[intTable[9]] = decryptPluginString("PRISAREL_OBF:vOptHQTQMvzZ8tuvzJVzUg==", "dvHxS", "ZDU3ODhudWxsZDU3ODg=");
        stringTable[intTable[10]] = decryptString("PRISAREL_OBF:FFbNnbHjvklUmI7rGu8gSSGSAw==3", "ZYsGs", "NmQ0YjFudWxsNmQ0YjE=");
        stringTable[intTable[11]] = decryptString("PRISAREL_OBF:FCdLbcamRrKz7L7f9DsuUtNXUkKQh7pIg3Cpc4", "BOfvS", "ZTg0YmJudWxsZTg0YmI=");
        stringTable[intTable[12]] = decryptString("PRISAREL_OBF:FdHTH3uSEk7021ns=4", "riBGZ", "MzJhMWZudWxsMzJhMWY=");
        stringTable[intTable[13]] = decryptPluginString("PRISAREL_OBF:2XMYyqfwDVY=", "twoHF", "YWVlYWRudWxsYWVlYWQ=");
        stringTable[intTable[14]] = decryptString("PRISAREL_OBF:FkREV0VnHH6g4+V0=4", "yGgts", "NTdlMGNudWxsNTdlMGM=");
        // The split parts are no longer needed once every entry has been decrypted.
        splitTable = null;
    }

    /**
     * The key is a digest of the UTF-8 text of password concatenated with prefix, so password
     * "abc" and prefix "XY" hash "abcXY". The digest is cut to its first 8 bytes (entry 8) and
     * used with a cipher whose name comes from a Base64 constant. Any exception is printed, and
     * the method returns null.
     */
    public static String decryptPluginString(String encryptedStringWithPrefix, String prefix,
            Object password) {
        try {
            // new File("") has no parent, so parent is null and root resolves against the working
            // directory.
            File parent = new File("").getParentFile();
            String algorithm = new String(
                    Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String encryptionMethod = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(
                    Arrays.copyOf(md.digest(
                            String.valueOf(password + prefix)
                                    .getBytes(StandardCharsets.UTF_8)),
                            intTable[8]),
                    encryptionMethod);
            File root = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(encryptionMethod);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(intTable[2], secretKey);
            // The method decrypts only when the path named by the Base64 constant exists, and
            // otherwise returns null. The ciphertext is the Base64 text between the first and
            // second colon.
            if (root.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encryptedStringWithPrefix.split("\\:")[intTable[1]].getBytes(
                                StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Derives its key like decryptPluginString, but it uses the whole digest and a different
     * cipher name, and the payload carries a numeric suffix that is stripped before decoding.
     */
    public static String decryptString(String encryptedStringWithPrefix, String prefix,
            Object password) {
        try {
            File parent = new File("").getParentFile();
            String algorithm = new String(
                    Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String encryptionMethod = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(
                    md.digest(
                            String.valueOf(password + prefix)
                                    .getBytes(StandardCharsets.UTF_8)),
                    encryptionMethod);
            Cipher cipher = Cipher.getInstance(encryptionMethod);
            cipher.init(intTable[2], secretKey);
            String key = encryptedStringWithPrefix.split("\\:")[intTable[1]];
            File root = new File(parent, new String(
                    Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // The trailing digits give the offset of the payload; their count depends on the leading "T".
            boolean startsWithT = key.startsWith("T");
            String converted;
            if (!startsWithT) {
                converted = key.substring(key.length() - intTable[1]);
            } else {
                converted = key.substring(key.length() - intTable[2]);
            }
            // A tail that is not digits throws a NumberFormatException, which is caught below and
            // turned into a null result.
            int ret = Integer.parseInt(converted);
            if (root.exists()) {
                // For example, "abcXpay0d3" has no leading T, so ret is 3; the substring from 3
                // gives "Xpay0d3", and cutting one character from each end leaves "pay0d".
                key = key.substring(ret);
                key = key.substring(intTable[1], key.length() - (!startsWithT ? intTable[1] : intTable[2]));
                return new String(cipher.doFinal(Base64.getDecoder().decode(key.getBytes(StandardCharsets.UTF_8))),
                        StandardCharsets.UTF_8);
            }
            // Without that path the code appends 4 ^ 3 = 7 and then drops the last 8 characters
            // after a leading T, otherwise the last 4. "abcXpay0d3" becomes "Xpay0d37" and then
            // "Xpay".
            key = String.valueOf(key.substring(ret) + (intTable[4] ^ "   ".length()));
            key = key.substring(intTable[0], key.length() - (startsWithT ? intTable[8] : intTable[4]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(key.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Labels come from entries 8 to 14 and the password is always shown as "****"; the two
        // helper objects appear through their own toString.
        return stringTable[8]
                + getUrl() + stringTable[9]
                + getUser() + stringTable[10]
                + "****" + stringTable[11]
                + transactional + stringTable[12]
                + transactionConnection + stringTable[13]
                + sqlHelper + stringTable[14];
    }
}
