package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 helpers. Null input returns null without logging. On a failure each method logs its own
 * message from strings and returns null.
 */
public final class Base64Utils {
   /**
    * Holds numbers[i] == i for i from 0 to 11.
    */
   private static int[] numbers;
   private static String[] encodedParts;
   private static String[] strings;

   private static void initNumbers() {
      numbers = new int[12];
      numbers[0] = 0;
      numbers[1] = 1;
      numbers[2] = 2;
      numbers[3] = 3;
      numbers[4] = 4;
      numbers[5] = 5;
      numbers[6] = 6;
      numbers[7] = 7;
      numbers[8] = 8;
      numbers[9] = 9;
      numbers[10] = 10;
      numbers[11] = 11;
   }

   // The encrypted parts are stored in the source file name of this class.
   private static void loadEncodedParts() {
      // Frame 0 is this method, so this reads this class's own source file name.
      String fileName = new Exception().getStackTrace()[numbers[0]].getFileName();
      if (fileName.lastIndexOf('ü') < 0) {
         encodedParts = new String[12];
         return;
      }
      // Needs the 'ä' and 'ü' markers and at least 12 'ö'-separated parts, or class initialization
      // fails.
      encodedParts = fileName.substring(fileName.indexOf('ä') + numbers[1], fileName.lastIndexOf('ü')).split("ö");
   }

   private static void decryptStrings() {
      // Four messages. A slot is null if its decryption returned null.
      strings = new String[numbers[4]];
      strings[numbers[0]] = decryptWithSuffix(encodedParts[numbers[0]], encodedParts[numbers[1]], encodedParts[numbers[2]]);
      strings[numbers[1]] = decryptWithSuffix(encodedParts[numbers[3]], encodedParts[numbers[4]], encodedParts[numbers[5]]);
      strings[numbers[2]] = decryptIfInstalled(encodedParts[numbers[6]], encodedParts[numbers[7]], encodedParts[numbers[8]]);
      strings[numbers[3]] = decryptWithSuffix(encodedParts[numbers[9]], encodedParts[numbers[10]], encodedParts[numbers[11]]);
      // Released after use, so decryptStrings cannot run a second time.
      encodedParts = null;
   }

   public static String encodeBytes(byte[] bytes) {
      if (bytes != null) {
         try {
            byte[] encoded = Base64.getEncoder().encode(bytes);
            // Uses the platform default charset.
            String result = new String(encoded);
            return result;
         } catch (Exception e) {
            ReportMessenger.logError(strings[numbers[3]], e);
         }
      }

      return null;
   }

   public static byte[] decodeBytes(byte[] bytes) {
      if (bytes != null) {
         try {
            byte[] decoded = Base64.getDecoder().decode(bytes);
            return decoded;
         } catch (Exception e) {
            ReportMessenger.logError(strings[numbers[1]], e);
         }
      }

      return null;
   }

   public static String decodeString(String text) {
      if (text != null) {
         try {
            // Invalid Base64 is logged inside decodeBytes, which returns null. new String(null)
            // then throws, so the failure is logged twice. The bytes use the platform default
            // charset.
            String result = new String(decodeBytes(text.getBytes()));
            return result;
         } catch (Exception e) {
            ReportMessenger.logError(strings[numbers[0]], e);
         }
      }

      return null;
   }

   public static String encodeString(String text) {
      if (text != null) {
         try {
            // Uses the platform default charset.
            String result = encodeBytes(text.getBytes());
            return result;
         } catch (Exception e) {
            ReportMessenger.logError(strings[numbers[2]], e);
         }
      }

      return null;
   }

   static {
      // numbers must be filled first, because both later steps index through it.
      initNumbers();
      loadEncodedParts();
      decryptStrings();
   }

   public static String decryptIfInstalled(String input, String keyPart, Object salt) {
      try {
         File parent = (new File("")).getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherName);
         // The key is the digest of salt followed by keyPart, cut to 8 bytes.
         SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestName).digest(String.valueOf(salt + keyPart).getBytes(StandardCharsets.UTF_8)), numbers[8]), cipherName);
         // The empty path has no parent, so the marker file resolves against the working
         // directory.
         File marker = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         cipher.init(numbers[2], key);
         // Without the marker file the method returns null.
         if (marker.exists()) {
            // Only the text after the first ':' is decoded.
            byte[] encoded = input.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8);
            byte[] data = Base64.getDecoder().decode(encoded);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   public static String decryptWithSuffix(String input, String keyPart, Object salt) {
      try {
         File parent = (new File("")).getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherName);
         // The key is the whole digest, not cut to 8 bytes.
         SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(digestName).digest(String.valueOf(salt + keyPart).getBytes(StandardCharsets.UTF_8)), cipherName);
         input = input.split("\\:")[numbers[1]];
         File marker = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         double filler = 25.6737373474D;
         // A leading 'T' means a two-digit offset at the end.
         boolean twoDigits = input.startsWith("T");
         // the trailing one or two characters hold the start offset of the payload
         int offsetStart = input.length() - (twoDigits ? numbers[2] : numbers[1]);
         int offset = Integer.parseInt(input.substring(offsetStart));
         cipher.init(numbers[2], key);
         if (marker.exists()) {
            String payload = input.substring(offset);
            // Skips the payload's first character and its trailing offset digits.
            int begin = numbers[1];
            int end = payload.length() - (twoDigits ? numbers[2] : numbers[1]);
            return new String(cipher.doFinal(Base64.getDecoder().decode(payload.substring(begin, end).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         } else {
            // Appends "7" (3 ^ 4), then drops 8 or 4 trailing characters.
            input = input.substring(offset) + (numbers[3] ^ numbers[4]);
            int begin = numbers[0];
            int length = input.length();
            int cut;
            if (twoDigits) {
               cut = numbers[8];
            } else {
               cut = numbers[4];
            }

            byte[] encoded = input.substring(begin, length - cut).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
