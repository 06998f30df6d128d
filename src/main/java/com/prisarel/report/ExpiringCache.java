/*
 * Keeps values with per-entry timeouts in a concurrent map and decides on each check whether an
 * entry has expired. The constructor wires a ConcurrentMapCache over a fresh ConcurrentHashMap,
 * and getBackend hands it back. Every put overload wraps its arguments in an ExpiringValue and
 * passes it to the superclass's forceSend or sendUnlessPresent. isExpired casts the stored value
 * and applies an idle-time test and an age test in hasExpired. The static initializer runs first:
 * it fills the index table, takes encrypted parts from the source file name recorded for this
 * class, and decrypts the one message string hasExpired uses.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class ExpiringCache extends EncryptedSetting {

    /**
     * Encrypted parts split from the source file name; three are consumed as text, key and salt,
     * and the array is dropped once _initStrings is done.
     */
    private static String[] _encoded;

    /**
     * Built once in the constructor from this instance and a new ConcurrentHashMap of
     * ExpiringValue entries; getBackend exposes it.
     */
    private final AbstractCache<Object> cache;

    /**
     * Index table holding 0, 1, 2, 4 and 8; every array index and mode comparison in this class
     * reads from it, so it must be filled before the other initializers run.
     */
    private static int[] _intConstants;

    /**
     * Decrypted strings; slot 0 is the message of the NullPointerException thrown for a null key.
     */
    private static String[] _strings;

    public ExpiringCache(String password) {
        super(password);
        ConcurrentHashMap<String, ExpiringValue<?>> backing = new ConcurrentHashMap<>();
        cache = new ConcurrentMapCache(this, backing);
    }

    private static void _initIntConstants() {
        _intConstants = new int[5];
        _intConstants[0] = 0;
        _intConstants[1] = 1;
        _intConstants[2] = 2;
        _intConstants[3] = 4;
        _intConstants[4] = 8;
    }

    // The encrypted string parts are carried in the source file name of this class
    private static void _initEncoded() {
        // Frame 0 is this method's own frame, so the name is the one recorded for this class.
        // Without the closing marker, _encoded becomes three nulls, and decryptValue then fails on
        // the null text and yields null.
        String fileName = new Exception().getStackTrace()[_intConstants[0]].getFileName();
        if (fileName.lastIndexOf("\u00fc") < 0) {
            _encoded = new String[3];
            return;
        }
        // Takes the text after the first opening marker up to the last closing marker and splits
        // it on the separator marker into text, key and salt.
        _encoded = fileName.substring(fileName.indexOf("\u00e4") + _intConstants[1], fileName.lastIndexOf("\u00fc"))
                .split("\u00f6");
    }

    private static void _initStrings() {
        _strings = new String[_intConstants[1]];
        _strings[_intConstants[0]] = decryptValue(_encoded[_intConstants[0]], _encoded[_intConstants[1]], _encoded[_intConstants[2]]);
        // The parts are not kept once the message exists.
        _encoded = null;
    }

    static {
        // Order matters: the other two initializers index through _intConstants, and _initStrings
        // reads the parts that _initEncoded produces.
        _initIntConstants();
        _initEncoded();
        _initStrings();
    }

    @Override
    public boolean isExpired(String key, Object value) {
        // A value that is not an ExpiringValue throws ClassCastException here.
        return hasExpired(key, (ExpiringValue<?>) value);
    }

    /**
     * Static entry point that runs the private expiry test on a given instance.
     */
    static boolean isExpired(ExpiringCache expiringCache, String key, ExpiringValue expiringValue) {
        return expiringCache.hasExpired(key, expiringValue);
    }

    private boolean hasExpired(@NonNull String key, ExpiringValue<?> expiringValue) {
        if (key == null) {
            throw new NullPointerException(_strings[_intConstants[0]]);
        }
        // A timeout of zero or less means the entry never expires, and its last-access time is
        // left untouched.
        if (compareLongs(ExpiringValue.getTimeout(expiringValue), 0L) > 0) {
            long now = System.currentTimeMillis();
            long timeoutMillis = ExpiringValue.getTimeUnit(expiringValue)
                    .toMillis(ExpiringValue.getTimeout(expiringValue));
            // Mode 1 skips the idle test and mode 2 skips the age test; any other mode applies
            // both. Example: 5 SECONDS gives 5000 ms; in mode 0, an entry read 1000 ms ago but
            // created 6000 ms ago fails the age test and counts as expired.
            if (ExpiringValue.getExpireMode(expiringValue) != _intConstants[1]
                    && compareLongs(now - ExpiringValue.getLastAccess(expiringValue), timeoutMillis) >= 0
                    || ExpiringValue.getExpireMode(expiringValue) != _intConstants[2]
                    && compareLongs(now - expiringValue.creationTime, timeoutMillis) >= 0) {
                // This evaluates to true; the final return's form evaluates to false.
                return _intConstants[1] != 0;
            }
            // An entry that survives the check has its last access refreshed, so under idle expiry
            // each check moves the window forward.
            ExpiringValue.setLastAccess(expiringValue, System.currentTimeMillis());
        }
        return _intConstants[0] != 0;
    }

    private static int compareLongs(long l, long l1) {
        // Three-way comparison with the same sign convention as Long.compare.
        return l < l1 ? -1 : l == l1 ? 0 : 1;
    }

    // Blowfish key is the MD5 of salt followed by key; the payload after ':' ends with
    // one digit (two if it starts with 'T') giving the offset of the cipher text
    public static String decryptValue(String text, String key, Object salt) {
        // Any failure, such as a null text, a missing ':' or a bad cipher block, is caught below,
        // printed, and turned into a null result.
        try {
            // An empty path has no parent, so this is null, and the File built below resolves
            // against the working directory.
            File parent = new File("").getParentFile();
            String hashMethod = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String cipherMethod = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(hashMethod)
                    .digest(String.valueOf(salt + key).getBytes(StandardCharsets.UTF_8)), cipherMethod);
            Cipher cipher = Cipher.getInstance(cipherMethod);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // Only the part after the first ':' is used; text without a ':' throws
            // ArrayIndexOutOfBoundsException, which is caught below.
            String payload = text.split("\\:")[_intConstants[1]];
            File plugins = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean twoDigitOffset = payload.startsWith("T");
            int digits;
            if (twoDigitOffset) {
                digits = _intConstants[2];
                "".length();
                if (((0xe7 ^ 0xc5) & ~(0xb7 ^ 0x95)) != 0) {
                    return null;
                }
            } else {
                digits = _intConstants[1];
            }
            String offsetText = payload.substring(payload.length() - digits);
            // Example: the payload "xyzWABCDEFGH3" has the offset 3.
            int offset = Integer.parseInt(offsetText);
            double ratio = 25.6737373474;
            // Whether the directory named by the decoded string exists decides which slice of the
            // payload gets decoded.
            if (plugins.exists()) {
                payload = payload.substring(offset);
                int end;
                if (twoDigitOffset) {
                    end = _intConstants[2];
                    "".length();
                    if (-"   ".length() > 0) {
                        return null;
                    }
                } else {
                    end = _intConstants[1];
                }
                // Skips the character at the offset and cuts the trailing offset digits:
                // "xyzWABCDEFGH3" becomes "WABCDEFGH3", then "ABCDEFGH".
                byte[] encoded = payload.substring(_intConstants[1], payload.length() - end).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
            }
            // Without the directory, 3 XOR 4 appends "7", and the slice starts at index 0 and ends
            // 4 characters before the end, or 8 for a two-digit offset: "WABCDEFGH37" gives
            // "WABCDEF".
            String padded = String.valueOf(new StringBuilder().append(payload.substring(offset))
                    .append(Integer.valueOf("   ".length() ^ _intConstants[3])));
            int end;
            if (!twoDigitOffset) {
                end = _intConstants[3];
                "".length();
                if (-" ".length() == " ".length()) {
                    return null;
                }
            } else {
                end = _intConstants[4];
            }
            byte[] encoded = padded.substring(_intConstants[0], padded.length() - end).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overloads without forceUpdate go to forceSend; those with it go to sendUnlessPresent, which
     * receives the flag unchanged.
     */
    public <T> void put(String key, ExpiringValue<T> expiringValue) {
        super.forceSend(key, expiringValue);
    }

    public <T> void put(String key, T value, long timeout, TimeUnit unit) {
        super.forceSend(key, new ExpiringValue<>(value, ChannelType.DEFAULT, timeout, unit));
    }

    /**
     * This overload and the one taking only key, timeout and unit store a null value; overloads
     * that take no channel use ChannelType.DEFAULT.
     */
    public <T> void put(String key, ChannelType channelType, long timeout, TimeUnit unit) {
        super.forceSend(key, new ExpiringValue<>(null, channelType, timeout, unit));
    }

    public <T> void put(String key, T value, ChannelType channelType, long timeout, TimeUnit unit) {
        super.forceSend(key, new ExpiringValue<>(value, channelType, timeout, unit));
    }

    public <T> void put(String key, long timeout, TimeUnit unit) {
        super.forceSend(key, new ExpiringValue<>(null, ChannelType.DEFAULT, timeout, unit));
    }

    public <T> void put(String key, ExpiringValue<T> expiringValue, boolean forceUpdate) {
        super.sendUnlessPresent(key, expiringValue, forceUpdate);
    }

    public <T> void put(String key, T value, long timeout, TimeUnit unit, boolean forceUpdate) {
        super.sendUnlessPresent(key, new ExpiringValue<>(value, ChannelType.DEFAULT, timeout, unit), forceUpdate);
    }

    public <T> void put(String key, T value, ChannelType channelType, long timeout, TimeUnit unit, boolean forceUpdate) {
        super.sendUnlessPresent(key, new ExpiringValue<>(value, channelType, timeout, unit), forceUpdate);
    }

    @Override
    public AbstractCache<?> getBackend() {
        return cache;
    }

}
