/*
 * Wraps a byte array for sequential big-endian reads through a DataInputStream, and offers static
 * helpers that build packets with Guava's ByteArrayDataOutput. Every reader catches IOException,
 * including end of data, prints it and returns zero, false or null, so callers should check
 * hasRemaining rather than trust those values. Strings come in two encodings: writeUTF/readUTF use
 * a two-byte length, while writeString/readString use a VarInt length, so writer and reader must
 * use the same pair. All numeric literals come from the static constants table, and exception
 * texts come from the messages array that the static initializer decrypts.
 */
package com.prisarel.report;

import com.google.common.base.Charsets;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public class PacketBuffer implements Closeable {

    /**
     * Keeps the caller's array as given, so getData returns that same reference, not the copy the
     * stream reads from.
     */
    private final byte[] data;
    private final DataInputStream stream;

    /**
     * Writes packetName with writeUTF (two-byte length, then modified UTF-8) before the consumer's
     * fields, so the receiver must call readUTF first to get the name.
     */
    public static byte[] buildBytes(@NonNull String packetName, @NonNull Consumer<ByteArrayDataOutput> consumer) {
        // The explicit checks run alongside Lombok's @NonNull and throw with texts from
        // messages[1] and messages[2].
        if (packetName == null) {
            throw new NullPointerException(messages[constants[0]]);
        } else if (consumer == null) {
            throw new NullPointerException(messages[constants[7]]);
        } else {
            ByteArrayDataOutput output = ByteStreams.newDataOutput();
            output.writeUTF(packetName);
            consumer.accept(output);
            return output.toByteArray();
        }
    }

    public PacketBuffer(byte[] data) {
        this.data = data;
        // The stream reads a clone, so changes the caller makes to the array later do not alter
        // what is read.
        this.stream = new DataInputStream(new ByteArrayInputStream(data.clone()));
    }

    public float readFloat() {
        try {
            return this.stream.readFloat();
        } catch (IOException x) {
            x.printStackTrace();
            return 0f;
        }
    }

    public int readUnsignedShort() {
        try {
            return this.stream.readUnsignedShort();
        } catch (IOException x) {
            x.printStackTrace();
            return constants[1];
        }
    }

    public String readString() {
        // The length prefix is consumed even when the method then returns null, so the stream has
        // already moved past it.
        int length = this.readVarInt();
        // constants[6] is 32767, the same limit writeString checks before writing.
        if (length > constants[6]) {
            return null;
        }

        try {
            // If fewer bytes remain than the prefix announces, the method returns null and leaves
            // those bytes unread.
            if (this.stream.available() >= length) {
                byte[] buff = new byte[length];
                this.stream.read(buff);
                return new String(buff, Charsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public double readDouble() {
        try {
            return this.stream.readDouble();
        } catch (IOException e) {
            e.printStackTrace();
            return 0D;
        }
    }

    /**
     * Decodes a little-endian base-128 number. Each byte gives 7 low bits (mask 127), shifted by 7
     * times its position, and a set 128 bit means another byte follows. For example, 0xAC then
     * 0x02 gives 44 | (2 << 7) = 300.
     */
    public int readVarIntMax(int maxBytes) {
        int i = constants[1];
        int j = constants[1];
        byte b0;
        do {
            // At end of data readByte returns 0, whose clear high bit ends the loop, so truncated
            // input yields a partial value instead of an error.
            b0 = this.readByte();
            i |= (b0 & constants[3]) << j++ * constants[4];
            // The check runs after the byte is merged, so the byte that exceeds maxBytes has
            // already been read when the exception with messages[0] is thrown.
            if (j > maxBytes) {
                throw new RuntimeException(messages[constants[1]]);
            }
        } while ((b0 & constants[5]) == constants[5]);
        return i;
    }

    public short readShort() {
        try {
            return this.stream.readShort();
        } catch (IOException x) {
            x.printStackTrace();
            return (short) constants[1];
        }
    }

    public String readUTF() {
        try {
            return this.stream.readUTF();
        } catch (IOException x) {
            x.printStackTrace();
            return null;
        }
    }

    public int readVarInt() {
        // constants[2] is 5, enough bytes for the 32 bits of an int at 7 bits each.
        return this.readVarIntMax(constants[2]);
    }

    public int skipBytes(int n) {
        try {
            return this.stream.skipBytes(n);
        } catch (IOException x) {
            x.printStackTrace();
            return constants[1];
        }
    }

    /**
     * Returns false and writes nothing when value takes more than 32767 bytes in UTF-8, the limit
     * that readString applies. A null value throws.
     */
    public static boolean writeString(String value, ByteArrayDataOutput output) {
        // Throws NullPointerException when value is null.
        byte[] buff = value.getBytes(Charsets.UTF_8);
        if (buff.length > constants[6]) {
            return false;
        } else {
            writeVarInt(buff.length, output);
            output.write(buff);
            return true;
        }
    }

    /**
     * Emits the low 7 bits of value first and sets the 128 bit on each byte except the last. The
     * unsigned shift makes any negative value take exactly five bytes. For example, 300 gives 0xAC
     * (44 | 128) and then 0x02.
     */
    public static void writeVarInt(int value, ByteArrayDataOutput output) {
        int part;

        do {
            part = value & constants[3];
            value >>>= constants[4];

            if (value != 0) {
                part |= constants[5];
            }

            output.writeByte(part);
        } while (value != 0);
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }
    }

    public static byte[] buildBytes(String packetName, String... args) {
        // Writes each argument with writeUTF, not writeString, so the receiver reads them with
        // readUTF.
        return buildBytes(packetName, output -> writeStrings(args, output));
    }

    public boolean hasRemaining() {
        try {
            int value = this.stream.available();
            // available() on the in-memory stream counts the bytes not yet read, so this is false
            // exactly at the end of data.
            return value > constants[1];
        } catch (IOException x) {
            x.printStackTrace();
            return false;
        }
    }

    public char readChar() {
        try {
            return this.stream.readChar();
        } catch (IOException x) {
            x.printStackTrace();
            return (char) constants[1];
        }
    }

    public byte[] getData() {
        return data;
    }

    // Blowfish-decrypts the second ':'-separated part after stripping its length-encoded prefix and padding
    public static String decryptTagged(String input, String magic, Object valObf) {
        try {
            // A File built from the empty path has no parent, so root is null and the child
            // directory below resolves against the working directory.
            File root = new File("").getParentFile();
            String hashAlg = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cryptAlg = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest instance = MessageDigest.getInstance(hashAlg);
            byte[] digest = instance.digest(String.valueOf(valObf + magic).getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keyspec = new SecretKeySpec(digest, cryptAlg);
            Cipher cipher = Cipher.getInstance(cryptAlg);
            cipher.init(constants[7], keyspec);
            String hash;
            String[] split = input.split("\\:");
            hash = split[constants[0]];
            File parent = new File(root, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean d = hash.startsWith("T");
            // For example, a part starting with 'T' and ending in "05" gives a = 5.
            int a = Integer.parseInt(hash.substring(hash.length() - (d ? constants[7] : constants[0])));
            // The trimming differs by branch. With the directory present, one leading character
            // and then two (or one) trailing characters are cut. Without it, "7" (3 ^ 4) is
            // appended and eight (or four) trailing characters are cut.
            if (parent.exists()) {
                hash = hash.substring(a);
                hash = hash.substring(constants[0], hash.length() - (d ? constants[7] : constants[0]));
                byte[] b = hash.getBytes(StandardCharsets.UTF_8);
                byte[] decoded = Base64.getDecoder().decode(b);
                byte[] fin = cipher.doFinal(decoded);
                return new String(fin, StandardCharsets.UTF_8);
            } else {
                hash = hash.substring(a);
                hash = String.valueOf(hash + (constants[8] ^ constants[9]));
                hash = hash.substring(constants[1], hash.length() - (d ? constants[11] : constants[9]));
                byte[] b = hash.getBytes(StandardCharsets.UTF_8);
                byte[] decoded = Base64.getDecoder().decode(b);
                byte[] fin = cipher.doFinal(decoded);
                return new String(fin, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // DES-decrypts the second ':'-separated part with a key derived from the MD5 of the other two parts
    public static String decryptPayload(String input, String magic, Object valObf) {
        try {
            File root = new File("").getParentFile();
            String hashAlg = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cryptAlg = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest instance = MessageDigest.getInstance(hashAlg);
            byte[] digest = instance.digest(String.valueOf(valObf + magic).getBytes(StandardCharsets.UTF_8));
            // constants[11] is 8, so the key is cut to the first eight bytes of the digest.
            digest = Arrays.copyOf(digest, constants[11]);
            SecretKeySpec keyspec = new SecretKeySpec(digest, cryptAlg);
            File parent = new File(root, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cryptAlg);
            cipher.init(constants[7], keyspec);
            // Returns null without decrypting when the directory is absent from the working
            // directory. Any failure in either branch is printed and also ends in null.
            if (parent.exists()) {
                String hash;
                String[] split = input.split("\\:");
                hash = split[constants[0]];
                byte[] b = hash.getBytes(StandardCharsets.UTF_8);
                byte[] decoded = Base64.getDecoder().decode(b);
                byte[] fin = cipher.doFinal(decoded);
                return new String(fin, StandardCharsets.UTF_8);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public int readUnsignedByte() {
        try {
            return this.stream.readUnsignedByte();
        } catch (IOException x) {
            x.printStackTrace();
            return constants[1];
        }
    }

    /**
     * Unlike the named overload, this writes no packet name, only what the consumer writes, and a
     * null consumer throws with messages[3].
     */
    public static byte[] buildBytes(@NonNull Consumer<ByteArrayDataOutput> consumer) {
        if (consumer == null) {
            throw new NullPointerException(messages[constants[8]]);
        } else {
            ByteArrayDataOutput output = ByteStreams.newDataOutput();
            consumer.accept(output);
            return output.toByteArray();
        }
    }

    public boolean readBoolean() {
        try {
            return this.stream.readBoolean();
        } catch (IOException x) {
            x.printStackTrace();
            return false;
        }
    }

    public byte readByte() {
        try {
            return this.stream.readByte();
        } catch (IOException x) {
            x.printStackTrace();
            return (byte) constants[1];
        }
    }

    public long readLong() {
        try {
            return this.stream.readLong();
        } catch (IOException x) {
            x.printStackTrace();
            return 0L;
        }
    }

    public int readInt() {
        try {
            return this.stream.readInt();
        } catch (IOException x) {
            x.printStackTrace();
            return constants[1];
        }
    }

    public DataInputStream getStream() {
        return stream;
    }

    private static String[] stringParts;

    private static void loadStrings() {
        // the encrypted string parts are stored in the source file name reported by the stack trace
        String line = new Exception().getStackTrace()[constants[1]].getFileName();
        // Without the closing marker, the parts become 15 nulls. initMessages reads indices 0 to
        // 14, which stay in range, and its decrypt calls return null when they fail.
        if (line.lastIndexOf("\u00fc") < 0) {
            stringParts = new String[15];
            return;
        }
        // The parts are the text between the first opening marker and the last closing marker,
        // split on the separator marker.
        stringParts = line.substring(line.indexOf("\u00e4") + constants[0], line.lastIndexOf("\u00fc")).split("\u00f6");
    }

    private static void writeStrings(String[] strings, ByteArrayDataOutput output) {
        for (String value : strings) {
            if (value == null) {
                // A null argument is written as messages[4] instead of failing in writeUTF.
                value = messages[constants[9]];
            }
            output.writeUTF(value);
        }
    }

    private static String[] messages;

    private static void initMessages() {
        // Holds five texts, indices 0 to 4, matching the indices the thrown exceptions and
        // writeStrings use.
        messages = new String[constants[2]];
        messages[constants[1]] = decryptPayload(stringParts[constants[1]], stringParts[constants[0]], stringParts[constants[7]]);
        messages[constants[0]] = decryptTagged(stringParts[constants[8]], stringParts[constants[9]], stringParts[constants[2]]);
        messages[constants[7]] = decryptPayload(stringParts[constants[10]], stringParts[constants[4]], stringParts[constants[11]]);
        messages[constants[8]] = decryptPayload(stringParts[constants[12]], stringParts[constants[13]], stringParts[constants[14]]);
        messages[constants[9]] = decryptPayload(stringParts[constants[15]], stringParts[constants[16]], stringParts[constants[17]]);
        // Dropping the parts after decryption leaves messages as their only product.
        stringParts = null;
    }

    private static int[] constants;

    private static void initConstants() {
        // Every method indexes this table, so it must be filled before loadStrings and
        // initMessages run.
        constants = new int[18];
        constants[0] = 1;
        constants[1] = 0;
        constants[2] = 5;
        constants[3] = 127;
        constants[4] = 7;
        constants[5] = 128;
        constants[6] = 32767;
        constants[7] = 2;
        constants[8] = 3;
        constants[9] = 4;
        constants[10] = 6;
        constants[11] = 8;
        constants[12] = 9;
        constants[13] = 10;
        constants[14] = 11;
        constants[15] = 12;
        constants[16] = 13;
        constants[17] = 14;
    }

    static {
        // The order matters. constants feeds both later steps, and initMessages reads the
        // stringParts that loadStrings sets.
        initConstants();
        loadStrings();
        initMessages();
    }
}
