/*
 * Static file helpers for listing, copying, deleting, zipping, appending and reading files, plus
 * two decryption routines that build the class's own string table. The class initializer fills a
 * numeric table first, then splits parts out of the class's source file name, then decrypts the
 * string table entries. Many methods read numbers and strings, so they depend on that order having
 * finished. Text helpers build on each other: appendLine feeds appendLines, readText joins
 * readLines, and extractResource reads through openResource. Several helpers print I/O failures
 * and return false, null or a partial result instead of throwing.
 */
package com.prisarel.report;

import net.lingala.zip4j.ZipFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.annotation.CheckReturnValue;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public final class FileUtils {

    /**
     * Table of small ints used in place of literals for indexes, buffer sizes, loop ends and
     * flags; initNumbers fills it before anything else reads it.
     */
    private static int[] numbers;
    /**
     * Parts split out of the source file name by readFileNameParts; read only by initStrings,
     * which sets the field back to null when done.
     */
    private static String[] fileNameParts;
    /**
     * Decrypted text table indexed through numbers; an entry is null when its decryption failed.
     */
    private static String[] strings;

    /**
     * Depth-first walk that returns only non-directory entries; a path that is missing or is not a
     * directory yields an empty list rather than an error.
     */
    public static List<File> listFilesRecursive(@NonNull File directory) {
        List<File> files = new ArrayList<>();
        if (directory.exists() && directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                if (child.isDirectory()) {
                    // Sub-results are appended in place, so files inside a child directory appear
                    // where that directory sits in the listing order.
                    files.addAll(listFilesRecursive(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    /**
     * Decodes the whole Base64 text into memory and wraps the bytes; malformed input throws
     * IllegalArgumentException from the decoder.
     */
    public static InputStream decodeToStream(@NonNull String base64) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(base64.getBytes()));
    }

    /**
     * Returns the file or directory the class was loaded from, with percent-escapes in the URL
     * path (for example %20) decoded using the charset name stored in strings.
     */
    public static File getClassLocation(Class<?> cls) {
        try {
            return new File(URLDecoder.decode(cls.getProtectionDomain().getCodeSource().getLocation().getPath(), strings[numbers[2]]));
        } catch (Throwable e) {
            // sneakyThrow rethrows the original exception unchanged even when it is checked; the
            // throw keyword only satisfies the compiler, since the call never returns.
            throw sneakyThrow(e);
        }
    }

    /**
     * Copies a classpath resource, located through openResource, into file, creating the file
     * first if it is absent.
     */
    public static boolean extractResource(@NonNull String resource, @NonNull File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (InputStream resourceStream = openResource(resource)) {
                // A missing resource, or one whose available() count is not above numbers[0], ends
                // the method early; the file created above is left as it is.
                if (resourceStream == null || resourceStream.available() <= numbers[0]) {
                    return numbers[0] != 0;
                }
                try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buffer = new byte[numbers[14]];
                    int read;
                    // read returns numbers[18], which is -1, only at end of stream, so each chunk
                    // of up to numbers[14] bytes is written until the resource is exhausted.
                    while ((read = resourceStream.read(buffer)) != numbers[18]) {
                        outputStream.write(buffer, numbers[0], read);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, including creating the file, is printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts every entry of the archive into the output directory through zip4j; I/O errors are
     * printed and yield false.
     */
    public static boolean unzipFile(@NonNull File file, @NonNull File output) {
        try {
            new ZipFile(file).extractAll(output.toString());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes source into the zip at output: a directory is added with its contents via addFolder,
     * a single file via addFile.
     */
    public static boolean zipFileOrFolder(@NonNull File source, @NonNull File output) {
        try {
            ZipFile zipFile = new ZipFile(output);
            if (source.isDirectory()) {
                zipFile.addFolder(source);
            } else {
                zipFile.addFile(source);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites destination with the bytes of source, creating destination when it is absent.
     */
    public static boolean copyFile(@NonNull File source, @NonNull File destination) {
        try {
            if (!destination.exists()) {
                File parentFile = destination.getParentFile();
                if (parentFile != null && !parentFile.exists()) {
                    // mkdir creates only the immediate parent, so a destination whose grandparent
                    // is also missing fails at createNewFile and the method returns false.
                    parentFile.mkdir();
                }
                destination.createNewFile();
            }
            try (InputStream sourceStream = new FileInputStream(source)) {
                try (OutputStream destinationStream = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[numbers[14]];
                    int read;
                    // The copy stops once read returns a count not above numbers[0], which covers
                    // the -1 end-of-stream value.
                    while ((read = sourceStream.read(buffer)) > numbers[0]) {
                        destinationStream.write(buffer, numbers[0], read);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Children are deleted before their directory because a directory must be empty for delete to
     * succeed; the boolean each delete returns is not checked.
     */
    public static void deleteRecursively(@NonNull File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Appends each non-empty line followed by the platform line separator, creating missing parent
     * directories and the file itself.
     */
    public static void appendLines(@NonNull File file, @NonNull String... lines) {
        // An empty array returns before any directory or file is created.
        if (lines.length == numbers[0]) {
            return;
        }
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // The second argument is numbers[1] != 0, which is true because numbers[1] is 1, so
            // the writer opens in append mode instead of truncating.
            try (FileWriter fileWriter = new FileWriter(file, numbers[1] != 0)) {
                try (PrintWriter printWriter = new PrintWriter(fileWriter)) {
                    for (String line : lines) {
                        // Empty strings are skipped, so they add no blank line.
                        if (line.isEmpty()) {
                            continue;
                        }
                        printWriter.println(line);
                    }
                    printWriter.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one line in a one-element array (numbers[1] is 1) and hands it to appendLines.
     */
    public static void appendLine(File file, String line, boolean timestamped) {
        if (timestamped) {
            LogTimestamp timestamp = new LogTimestamp();
            String[] lines = new String[numbers[1]];
            // Timestamped form: the strings entries at numbers[20], numbers[21] and numbers[22]
            // surround the date and time from a fresh LogTimestamp, followed by the line passed
            // through MessageFormatter.format.
            lines[numbers[0]] = strings[numbers[20]] + timestamp.getDate() + strings[numbers[21]]
                    + timestamp.getTime() + strings[numbers[22]] + MessageFormatter.format(line);
            appendLines(file, lines);
        } else {
            String[] lines = new String[numbers[1]];
            // Without a timestamp the line goes through unchanged, so an empty line appends
            // nothing.
            lines[numbers[0]] = line;
            appendLines(file, lines);
        }
    }

    /**
     * Reads the file as UTF-8, one list entry per line without terminators; a missing file gives
     * an empty list.
     */
    public static List<String> readLines(@NonNull File file) {
        List<String> lines = new ArrayList<>();
        if (!file.exists()) {
            return lines;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            try (InputStreamReader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                try (BufferedReader buff = new BufferedReader(reader)) {
                    String line;
                    while ((line = buff.readLine()) != null) {
                        lines.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // On a read error the lines collected so far are still returned.
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Rejoins the output of readLines with the separator held at strings[numbers[8]]; a missing
     * file gives an empty string.
     */
    public static String readText(File file) {
        List<String> lines = readLines(file);
        return String.join(strings[numbers[8]], lines);
    }

    /**
     * Base64-encodes the file's bytes into one string, with the buffer sized from file.length();
     * returns null if opening or reading throws.
     */
    public static String readBase64(@NonNull File file) {
        String base64 = null;
        try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
            byte[] bfile = new byte[(int) file.length()];
            fileInputStreamReader.read(bfile);
            base64 = new String(Base64.getEncoder().encode(bfile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Logs the file list through ReportMessenger, then adds the files to the archive with zip4j;
     * I/O errors are printed and yield false.
     */
    public static boolean addFilesToZip(@NonNull List<File> files, @NonNull File zipFile) {
        ReportMessenger.log(strings[numbers[31]], files);
        try {
            new ZipFile(zipFile).addFiles(files);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the file through a MessageDigest whose algorithm name comes from strings, and
     * returns the digest as text in radix numbers[8].
     */
    public static String computeFileHash(@NonNull File file) throws FileNotFoundException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(strings[numbers[6]]);
        InputStream fis = new FileInputStream(file);
        byte dataBytes[] = new byte[numbers[7]];
        String hash;
        try {
            try {
                int nread;
                while ((nread = fis.read(dataBytes)) > numbers[0]) {
                    md.update(dataBytes, numbers[0], nread);
                }
                byte[] mdbytes = md.digest();
                // Signum numbers[1], which is 1, makes BigInteger read the digest as a
                // non-negative magnitude, so bytes with the high bit set never produce a minus
                // sign; leading zero bytes drop out of the text.
                hash = new BigInteger(numbers[1], mdbytes).toString(numbers[8]);
            } catch (IOException e) {
                throw new RuntimeException(strings[numbers[10]], e);
            }
        } catch (Throwable e) {
            try {
                fis.close();
            } catch (IOException closeError) {
                throw new RuntimeException(strings[numbers[11]], closeError);
            }
            throw e;
        }
        // On success the stream is closed separately, and a close failure is wrapped in a
        // RuntimeException.
        try {
            fis.close();
        } catch (IOException e) {
            throw new RuntimeException(strings[numbers[9]], e);
        }
        return hash;
    }

    /**
     * Returns null when no resource matches; the caller owns the returned stream and must close
     * it.
     */
    @CheckReturnValue
    public static InputStream openResource(String resource) {
        // The name is prefixed with strings[numbers[15]] before the lookup relative to FileUtils.
        return FileUtils.class.getResourceAsStream(strings[numbers[15]] + resource);
    }

    /**
     * Decrypts the Base64 text after the first colon of encrypted, using a key derived from seed
     * and secret; returns null on any exception and also when checkFile does not exist.
     */
    public static String decryptKey(String encrypted, String secret, Object seed) {
        try {
            File parent = new File("").getParentFile();
            // Both algorithm names are stored as Base64 and decoded here at run time.
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            // the key is the first bytes of the digest of seed followed by secret
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm)
                    .digest((String.valueOf(seed) + secret).getBytes(StandardCharsets.UTF_8)), numbers[10]),
                    cipherAlgorithm);
            // Decryption happens only when this path exists, so the result depends on the working
            // environment.
            File checkFile = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            if (checkFile.exists()) {
                // Splitting on the colon and taking index numbers[1] (1) selects the segment after
                // the prefix that precedes the first colon in the literals initStrings passes.
                return new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encrypted.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Works like decryptKey, but with a different algorithm, the full digest as the key, and extra
     * characters around the Base64 body that are stripped using an offset stored at the end of the
     * payload.
     */
    public static String decryptContent(String encrypted, String secret, Object seed) {
        try {
            File parent = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm)
                    .digest((String.valueOf(seed) + secret).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            String payload = encrypted.split("\\:")[numbers[1]];
            File checkFile = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // a payload starting with "T" ends with a two digit offset, otherwise with a one digit offset
            boolean twoDigitOffset = payload.startsWith("T");
            // numbers[2] and numbers[1] are 2 and 1, matching the digit counts described above.
            int offsetDigits = twoDigitOffset ? numbers[2] : numbers[1];
            String offsetText = payload.substring(payload.length() - offsetDigits);
            // A non-numeric tail throws NumberFormatException, which the catch below turns into a
            // null result.
            int offset = Integer.parseInt(offsetText);
            double padding = 25.6737373474;
            // Example: a 20-character payload that does not start with T and ends in 9 gives
            // offset 9; substring(9) keeps 11 characters, and the next step drops their first
            // character and the trailing digit, leaving 9 Base64 characters to decrypt.
            if (checkFile.exists()) {
                payload = payload.substring(offset);
                int trailing = twoDigitOffset ? numbers[2] : numbers[1];
                byte[] data = payload.substring(numbers[1], payload.length() - trailing).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
            }
            // When the path is absent, a suffix built from numbers[4] is appended, and a trailing
            // count taken from numbers[4] or numbers[10] is removed instead, so the bytes
            // decrypted differ from those in the branch above.
            String shifted = payload.substring(offset) + Integer.valueOf(3 ^ numbers[4]);
            int trailing = !twoDigitOffset ? numbers[4] : numbers[10];
            byte[] data = shifted.substring(numbers[0], shifted.length() - trailing).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a null encrypted value or a bad key or padding, is printed
            // and yields null.
            e.printStackTrace();
            return null;
        }
    }

    // splits the parts stored in this class's source file name
    private static void readFileNameParts() {
        // Takes the file name of the stack frame at index numbers[0] of a fresh exception, so the
        // parts come from source-file metadata recorded in the class rather than from disk.
        String config = new Exception().getStackTrace()[numbers[0]].getFileName();
        // Without a closing ü, a 15-slot array of nulls is used; a decrypt call given null text
        // returns null.
        if (config.lastIndexOf("ü") < 0) {
            fileNameParts = new String[15];
            return;
        }
        // Keeps the text after the first ä and before the last ü, split on ö; adding numbers[1]
        // (1) skips the ä itself.
        fileNameParts = config.substring(config.indexOf("ä") + numbers[1], config.lastIndexOf("ü")).split("ö");
    }

    /**
     * Fills the table from constant expressions: slots 1, 2 and 3 come from string lengths and
     * equal 1, 2 and 3, and slot 18 is -1. It must run before the other initializers and many
     * helpers, since they index through this table.
     */
    private static void initNumbers() {
        numbers = new int[33];
        numbers[0] = (0x50 ^ 0x7e) & ~(0xa5 ^ 0x8b);
        numbers[1] = " ".length();
        numbers[2] = "  ".length();
        numbers[3] = "   ".length();
        numbers[4] = 0x56 ^ 0x1c ^ (0x5d ^ 0x13);
        numbers[5] = 0x65 ^ 0x46 ^ (0x11 ^ 0x37);
        numbers[6] = 0x73 ^ 0x75;
        numbers[7] = ~0xf4 & 0x20f4;
        numbers[8] = 0x77 ^ 0x67;
        numbers[9] = 0x5e ^ 0x76 ^ (0xb2 ^ 0x9d);
        numbers[10] = 0x68 ^ 0x6e ^ (0x97 ^ 0x99);
        numbers[11] = 0x59 ^ 0x50;
        numbers[12] = 0x21 ^ 0x2b;
        numbers[13] = 36 + 49 - -65 + 12 ^ 92 + 148 - 149 + 78;
        numbers[14] = -(~0x4600 & 0x6ffe) & (~0 & 0x39fd);
        numbers[15] = 0x16 ^ 0x7e ^ (0xf9 ^ 0x9d);
        numbers[16] = 0x3f ^ 0x6a ^ (0x54 ^ 0xc);
        numbers[17] = " ".length() ^ (0xcc ^ 0xc3);
        numbers[18] = -" ".length();
        numbers[19] = 0x33 ^ 0x69 ^ (0xcb ^ 0x9e);
        numbers[20] = 152 + 102 - 226 + 148 ^ 40 + 98 - 62 + 85;
        numbers[21] = 0x30 ^ 0x22;
        numbers[22] = 6 ^ 0x15;
        numbers[23] = 0x4b ^ 0x28 ^ (0x72 ^ 5);
        numbers[24] = 0x60 ^ 0x75;
        numbers[25] = 65 + 83 - 140 + 121 ^ 126 + 15 - 104 + 114;
        numbers[26] = 181 + 96 - 202 + 110 ^ 46 + 88 - -12 + 28;
        numbers[27] = 0x6c ^ 0x74;
        numbers[28] = 127 + 127 - 121 + 30 ^ 95 + 49 - 26 + 68;
        numbers[29] = 0xeb ^ 0x88 ^ (0x71 ^ 8);
        numbers[30] = 0xab ^ 0xb0;
        numbers[31] = 0x62 ^ 0x7e;
        numbers[32] = 0x23 ^ 0x61 ^ (0x3e ^ 0x61);
    }

    /**
     * Decrypts each string slot in turn, with the table length taken from numbers[32]; the first
     * five slots take their text, secret and seed from fileNameParts, and the rest from literals.
     */
    private static void initStrings() {
        strings = new String[numbers[32]];
        strings[numbers[0]] = decryptContent(fileNameParts[numbers[0]], fileNameParts[numbers[1]], fileNameParts[numbers[2]]);
        strings[numbers[1]] = decryptContent(fileNameParts[numbers[3]], fileNameParts[numbers[4]], fileNameParts[numbers[5]]);
        strings[numbers[2]] = decryptContent(fileNameParts[numbers[6]], fileNameParts[numbers[9]], fileNameParts[numbers[10]]);
        strings[numbers[3]] = decryptKey(fileNameParts[numbers[11]], fileNameParts[numbers[12]], fileNameParts[numbers[13]]);
        strings[numbers[4]] = decryptContent(fileNameParts[numbers[15]], fileNameParts[numbers[16]], fileNameParts[numbers[17]]);
        strings[numbers[5]] = decryptKey("PRISAREL_OBF:zWZPI+khraaiJ9IJ1yC4v/OEpHS9k+TF3rdbZXm20mZPMH+xRRzeAw==", "YyhVY", "MmIxNjJudWxsMmIxNjI=");
        strings[numbers[6]] = decryptKey("PRISAREL_OBF:zOkWAzBbmcI=", "wsXbO", "NmE3Y2NudWxsNmE3Y2M=");
        strings[numbers[9]] = decryptContent("PRISAREL_OBF:FiiHZigCXLYaxf4RW5A5p8C6z/6m4SjWQyTD824lk4abyp6nVkaqYpLz03j7zqyqqZP1NF8dtUEpjeEzAqwQo=9", "fNyqs", "NGU1ZGNudWxsNGU1ZGM=");
        strings[numbers[10]] = decryptKey("PRISAREL_OBF:/yms/qv3e9h79TidSXiFP1k+YSzOFFgAKy3rLyPDZUw=", "cVfeS", "MTIzZmRudWxsMTIzZmQ=");
        strings[numbers[11]] = decryptContent("PRISAREL_OBF:FuCdAWvIMSE9cq7v0UKMnCc3MeE8EEocCegatDQ3DcA+icWjYNDYwmUEWtsk/AWuf/pXhVrivmSzWyPs=4", "NUQQr", "OWM3N2RudWxsOWM3N2Q=");
        strings[numbers[12]] = decryptContent("PRISAREL_OBF:FJNJGOCzgnfcOA/CesbEvvfxa3zLo/xfr8I8uHSv6W8h7v/wg6cTegXO2w==3", "Qzewj", "ZjRiYzVudWxsZjRiYzU=");
        strings[numbers[13]] = decryptKey("PRISAREL_OBF:rXhlwqRsQqf1x+7TgXtAb7S8oLsyRJXBCW4Osl04t1jpImbqXECbfw==", "joVLX", "ZjQ3OGZudWxsZjQ3OGY=");
        strings[numbers[15]] = decryptContent("PRISAREL_OBF:TkFEHHRmsuPyyRyo0vKxkpO6Zg=14", "immlV", "ZjhmYmZudWxsZjhmYmY=");
        strings[numbers[16]] = decryptContent("PRISAREL_OBF:TVPRPwVXZyiEEhg27y6Uk/NM1MMyzcOW35H3KLIXlKNvpOKEL1NYCoSwf3IbGCsxug==11", "LcupT", "NmRjNmFudWxsNmRjNmE=");
        strings[numbers[17]] = decryptKey("PRISAREL_OBF:PwooFfsrNNO5eUhMic87+W5PiOTiOMOWqaNbSi0+hWYxWfByzBy8tw==", "DLBBA", "NjM3NjJudWxsNjM3NjI=");
        strings[numbers[19]] = decryptKey("PRISAREL_OBF:uIxefCVqq56+gK+5bFGVWDiag0R9tkaaKJPAr+M1AZCnqljgxR1XLw==", "NflXH", "ZTNmOGVudWxsZTNmOGU=");
        strings[numbers[8]] = decryptKey("PRISAREL_OBF:5loKFCUDfiI=", "IVbRn", "MzdlMTRudWxsMzdlMTQ=");
        strings[numbers[20]] = decryptContent("PRISAREL_OBF:TZRZwqEoZyNZbVC2AP9SO0M2U=13", "dsWGC", "Y2M3NzhudWxsY2M3Nzg=");
        strings[numbers[21]] = decryptKey("PRISAREL_OBF:3JZwuAbeQ/g=", "PAdJi", "NDU4YWRudWxsNDU4YWQ=");
        strings[numbers[22]] = decryptKey("PRISAREL_OBF:eryZXXEoYvE=", "YJUEi", "MzEwMWVudWxsMzEwMWU=");
        strings[numbers[23]] = decryptKey("PRISAREL_OBF:VxMxTVqxgRE6itXKp3Aw0Fv3q6Ik1EzOrD7MMoyCf3esEyFByoVXPA==", "jgYzH", "YjQ4YTFudWxsYjQ4YTE=");
        strings[numbers[24]] = decryptContent("PRISAREL_OBF:FidJLikHqV6hp2AiVgrmZqqDI8TR8PDg3TNkl82o9Rn5Dw1E8OJmdzqndjbRlq8Q==9", "SsIEE", "NDQwZmRudWxsNDQwZmQ=");
        strings[numbers[25]] = decryptContent("PRISAREL_OBF:FCgq0Uh2fK00N08GPlRSvxdAaFGwB8QYgIYR5VZsbFPLumY6JYbjDJ1FA==2", "yoVjP", "ZDZkZjZudWxsZDZkZjY=");
        strings[numbers[26]] = decryptContent("PRISAREL_OBF:FRVJAemXtsYfAjm2O+btYvRUWEffqFXvMBP9WWPxIh1j4EVtyc7WD4new==2", "swONI", "OWFkOGNudWxsOWFkOGM=");
        strings[numbers[27]] = decryptKey("PRISAREL_OBF:pKjqlmtq1jumea11853hF7rnuc+fR5AUojA/jf66B5+O8xk2SsXErA==", "Citxo", "OTZhNzZudWxsOTZhNzY=");
        strings[numbers[28]] = decryptKey("PRISAREL_OBF:6F1w3sXAu5VPN9jhVhnP10G8xk48cvNQ0RiIqw06U8URq+b2qM3B3g==", "tGVZV", "YWZhM2VudWxsYWZhM2U=");
        strings[numbers[29]] = decryptContent("PRISAREL_OBF:FPPHacBiiRTUeWHVURD6WQwV+mISTbjoCIYZDq+xjs4NVFCq7Ty1DUSrpA==3", "FYqYZ", "NGMzMjVudWxsNGMzMjU=");
        strings[numbers[30]] = decryptKey("PRISAREL_OBF:9Y5WvuzC3IpPYGJ3PXjEcZsuGZLPJIhSGGr50wn8lD3XwxsYwmyNdw==", "bYNbr", "Yjg2YzludWxsYjg2Yzk=");
        strings[numbers[31]] = decryptKey("PRISAREL_OBF:daeYNGX91KlYO6GoYBIf6qBXIHo9SpPj", "ybKrZ", "ZmJmMWJudWxsZmJmMWI=");
        // The parts are dropped once used, so they are not available after class initialization.
        fileNameParts = null;
    }

    static {
        // Order matters: the number table feeds readFileNameParts and both decrypt methods, and
        // initStrings needs the parts just read.
        initNumbers();
        readFileNameParts();
        initStrings();
    }

    /**
     * An unchecked cast to the inferred type parameter lets a checked exception be thrown without
     * a throws clause; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

}
