/*
 * Case-insensitive keyword matcher: a message passes filter when it contains any stored keyword as
 * a substring, with both sides in lower case. Keywords are lowercased on entry, both in the
 * constructor and in addKeywords, which adds more and returns the same filter for chaining. The
 * messages for the null checks are decoded at class initialisation from strings packed in the
 * source file name, using decrypt routines identical to those in BungeeCommand.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

class KeywordFilter implements PlayerFilter {

   static {
      // Order matters: the later steps index into intConstants, and decoding reads the loaded
      // table.
      initIntConstants();
      loadEncodedStrings();
      initDecodedStrings();
   }

   /**
    * Lowercased keywords. When the constructor receives an empty set, this is that same set, and
    * it is shared with the caller.
    */
   private final Set<String> keywords;

   KeywordFilter(@NonNull Set<String> keywords, @NonNull String... stringArgs) {
      // Explicit checks for the @NonNull parameters; the message is a decoded entry and is null if
      // decoding failed.
      if (keywords == null) throw new NullPointerException(decodedStrings[intConstants[0]]);
      if (stringArgs == null) throw new NullPointerException(decodedStrings[intConstants[1]]);
      // A non-empty set is copied into a new lowercased set. An empty set is kept as given, so
      // later additions go into the caller's set.
      if (!keywords.isEmpty()) keywords = keywords.stream().map(String::toLowerCase).collect(Collectors.toSet());
      this.keywords = keywords;
      if (stringArgs.length > 0) {
         String[] args = stringArgs;
         // Extra keywords are lowercased too, and a null element throws from toLowerCase.
         for (String keyword : args) {
            this.keywords.add(keyword.toLowerCase());
         }
      }
   }

   @Override
   public boolean filter(String message) {
      // Example: keyword "bad" matches "That was BADLY done" because the lowercased message
      // contains "bad". An empty set returns false, and an empty keyword matches every message.
      return this.keywords.stream().anyMatch(k -> message.toLowerCase().contains(k));
   }

   KeywordFilter addKeywords(@NonNull String keyword, @NonNull String... stringArgs) {
      if (keyword == null) throw new NullPointerException(decodedStrings[intConstants[2]]);
      if (stringArgs == null) throw new NullPointerException(decodedStrings[intConstants[3]]);
      // Duplicates are absorbed by the set.
      keywords.add(keyword.toLowerCase());
      if (stringArgs.length > 0) {
         String[] args = stringArgs;
         for (String k : args) {
            keywords.add(k.toLowerCase());
         }
      }
      // Returning this lets calls be chained.
      return this;
   }


   private static String[] decodedStrings;

   private static void initDecodedStrings() {
      // Four messages, one per null check, each from a triple of encoded pieces; the two decrypt
      // routines alternate in a different order than in BungeeCommand.
      decodedStrings = new String[intConstants[4]];
      decodedStrings[intConstants[0]] = KeywordFilter.decryptIfPluginExists(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]], encodedStrings[intConstants[2]]);
      decodedStrings[intConstants[1]] = KeywordFilter.decryptWithLength(encodedStrings[intConstants[3]], encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
      decodedStrings[intConstants[2]] = KeywordFilter.decryptWithLength(encodedStrings[intConstants[6]], encodedStrings[intConstants[7]], encodedStrings[intConstants[8]]);
      decodedStrings[intConstants[3]] = KeywordFilter.decryptIfPluginExists(encodedStrings[intConstants[9]], encodedStrings[intConstants[10]], encodedStrings[intConstants[11]]);
      // Released once decoding is done.
      encodedStrings = null;
   }

   /**
    * Strips a prefix whose length is given by trailing digits, removes one marker character and
    * those digits, then Base64-decodes and decrypts the rest; it returns null on any exception.
    */
   public static String decryptWithLength(String encrypted, String algorithm, Object o) {
      try {
         File file = new File("").getParentFile();
         String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest((o + algorithm).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
         Cipher cipher = Cipher.getInstance(cipherAlgorithm);
         cipher.init(intConstants[2], secretKeySpec);
         encrypted = encrypted.split("\\:")[intConstants[1]];
         double v = 25.6737373474;
         File folder = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         boolean t = encrypted.startsWith("T");
         // Two trailing digits are read when the text starts with "T", otherwise one.
         String substring = encrypted.substring(encrypted.length() - (t ? intConstants[2] : intConstants[1]));
         if (folder.exists()) {
            encrypted = encrypted.substring(Integer.parseInt(substring));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.substring(intConstants[1], encrypted.length() - (t ? intConstants[2] : intConstants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         } else {
            // This path appends a number and trims by other amounts, unlike the branch where the
            // folder exists.
            encrypted = encrypted.substring(Integer.parseInt(substring)) + (intConstants[3] ^ intConstants[4]);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.substring(intConstants[0], encrypted.length() - (t ? intConstants[8] : intConstants[4])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * Decrypts the part after the first ':' with a digest key truncated to intConstants[8] bytes.
    * Yields null when the folder is missing or on any exception.
    */
   public static String decryptIfPluginExists(String encrypted, String algorithm, Object o) {
      try {
         File file = new File("").getParentFile();
         String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest((o + algorithm).getBytes(StandardCharsets.UTF_8)), intConstants[8]), cipherAlgorithm);
         File folder = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         Cipher cipher = Cipher.getInstance(cipherAlgorithm);
         cipher.init(intConstants[2], secretKeySpec);
         return folder.exists() ? new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.split("\\:")[intConstants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8) : null;
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   private static int[] intConstants;

   /**
    * Several entries are computed expressions rather than literals.
    */
   private static void initIntConstants() {
      intConstants = new int[12];
      intConstants[0] = (156 + 116 - 66 + 24 ^ 7 + 56 - 40 + 109) & ((0xF7 ^ 0x8B ^ (0x6E ^ 0x70) ^ -1) & (0x99 ^ 0x89 ^ (0xD ^ 0x1F) ^ -1));
      intConstants[1] = 1;
      intConstants[2] = 2;
      intConstants[3] = 3;
      intConstants[4] = 47 + 78 - 112 + 161 ^ 91 + 126 - 205 + 158;
      intConstants[5] = 0xD9 ^ 0xDC;
      intConstants[6] = 127 + 63 - 176 + 169 ^ 167 + 16 - 133 + 127;
      intConstants[7] = 0x34 ^ 0x6 ^ (0x62 ^ 0x57);
      intConstants[8] = 0x6D ^ 0x36 ^ (0x1B ^ 0x48);
      intConstants[9] = 0x2E ^ 0x27;
      intConstants[10] = 77 + 93 - 41 + 4 ^ 22 + 134 - 82 + 69;
      intConstants[11] = 135 + 88 - 43 + 3 ^ 27 + 119 + 4 + 38;
   }

   /**
    * Has no initializer, so the static block's assignment survives.
    */
   private static String[] encodedStrings;

   // The encoded strings are packed into the source file name
   private static void loadEncodedStrings() {
      String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
      // Without the "ü" marker every entry stays null, and decoding then yields null messages.
      if (fileName.lastIndexOf("ü") < 0) {
         encodedStrings = new String[12];
         return;
      }
      // The pieces between "ä" and the last "ü", split on "ö", are consumed three at a time.
      encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
   }
}
