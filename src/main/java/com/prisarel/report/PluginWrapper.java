package com.prisarel.report;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Forwards each lifecycle call to the wrapped core. All user-facing text comes from the strings
 * table, which the static initializer fills once.
 */
final class PluginWrapper implements PluginLoader {
   /**
    * Holds numbers[i] == i for i from 0 to 16, so numbers[k] is just the index k.
    */
   private static int[] numbers;
   private static String[] strings;
   private static String[] encodedParts;
   private final BungeeLoader core;

   @Override
   public void loadPlugin() {
      this.core.loadPlugin();
   }

   @Override
   public StorageBridge getConfigAdapter() {
      return new YamlConfigAdapter(this);
   }

   static BungeeLoader coreOf(PluginWrapper wrapper) {
      return wrapper.core;
   }

   // The encrypted parts are stored in the source file name of this class.
   private static void loadEncodedParts() {
      // Frame 0 of a fresh stack trace is this method, so this reads this class's own source file
      // name.
      String fileName = new Exception().getStackTrace()[numbers[0]].getFileName();
      if (fileName.lastIndexOf('ü') < 0) {
         encodedParts = new String[17];
         return;
      }
      // The parts lie between an 'ä' and the last 'ü', with 'ö' between them; a name without
      // them, as a build from source records, leaves all 17 parts empty.
      encodedParts = fileName.substring(fileName.indexOf('ä') + numbers[1], fileName.lastIndexOf('ü')).split("ö");
   }

   @Override
   public void enablePlugin() {
      this.core.enablePlugin();
   }

   @Override
   public ReportService getSharedServer() {
      return new ProxyAdapter(this.core.getProxy());
   }

   @Override
   public void disablePlugin() {
      this.core.disablePlugin();
   }

   private static void decryptStrings() {
      // Ten slots. A slot stays null when its decryption returns null.
      strings = new String[numbers[10]];
      strings[numbers[0]] = decryptIfInstalled(encodedParts[numbers[0]], encodedParts[numbers[1]], encodedParts[numbers[2]]);
      strings[numbers[1]] = decryptWithSuffix(encodedParts[numbers[3]], encodedParts[numbers[4]], encodedParts[numbers[5]]);
      strings[numbers[2]] = decryptIfInstalled(encodedParts[numbers[6]], encodedParts[numbers[7]], encodedParts[numbers[8]]);
      strings[numbers[3]] = decryptIfInstalled(encodedParts[numbers[9]], encodedParts[numbers[10]], encodedParts[numbers[11]]);
      strings[numbers[4]] = decryptWithSuffix(encodedParts[numbers[12]], encodedParts[numbers[13]], encodedParts[numbers[14]]);
      strings[numbers[5]] = decryptWithSuffix(encodedParts[numbers[15]], encodedParts[numbers[16]], "MDZiYTludWxsMDZiYTk=");
      strings[numbers[6]] = decryptWithSuffix("PRISAREL_OBF:FbH90l61Sm7//s=2", "aqtRa", "YTk4NTVudWxsYTk4NTU=");
      strings[numbers[7]] = decryptWithSuffix("PRISAREL_OBF:FATkdusPqqElsVvEHFxsY=9", "dvqtY", "MmMxNzFudWxsMmMxNzE=");
      strings[numbers[8]] = decryptIfInstalled("PRISAREL_OBF:7GpFQxMw9yu1w5ulV3i99w==", "hDExY", "MzYyMzFudWxsMzYyMzE=");
      strings[numbers[9]] = decryptWithSuffix("PRISAREL_OBF:FybD5TP1FLpAheu11NKTXxBUMz7B3LOmZpokWeIeEfQfGiMVaaStFxKLbt9hIXqHZDVb4W1gYBlAhcGbFPaZQn2kerBMMPYS3t1", "SLauF", "NjgyYmFudWxsNjgyYmE=");
      // Released after use, so decryptStrings cannot run a second time.
      encodedParts = null;
   }

   static {
      // Order matters: both later steps index through numbers, and decryptStrings reads
      // encodedParts.
      initNumbers();
      loadEncodedParts();
      decryptStrings();
   }

   @Override
public boolean isEnabledFor(String name) {
      // Starts false and becomes true when either check fails, so true means a mismatch was
      // reported.
      boolean mismatch = numbers[0] != 0;
      PluginDescription description = this.core.getDescription();
      if (!description.getName().equals(name)) {
         // Sends one message per failed check. Both checks always run.
         this.core.sendMessage(strings[numbers[4]] + name + strings[numbers[5]] + this.core.getDescription().getName() + strings[numbers[6]]);
         mismatch = numbers[1] != 0;
      }

      if (!description.getAuthor().equals(strings[numbers[7]])) {
         this.core.sendMessage(strings[numbers[8]] + name + strings[numbers[9]]);
         mismatch = numbers[1] != 0;
      }

      return mismatch;
   }

   @Override
   public void preloadPlugin() {
      this.core.preloadPlugin();
   }

   public static String decryptIfInstalled(String input, String keyPart, Object salt) {
      try {
         // The empty path has no parent, so the marker file resolves against the working
         // directory.
         File parent = (new File("")).getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherName);
         // The key is the digest of salt followed by keyPart, cut to 8 bytes. A null salt
         // contributes "null".
         SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestName).digest(String.valueOf(salt + keyPart).getBytes(StandardCharsets.UTF_8)), numbers[8]), cipherName);
         File marker = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         // 2 is Cipher.DECRYPT_MODE.
         cipher.init(numbers[2], key);
         // Without the marker file the method returns null.
         if (marker.exists()) {
            // Only the text after the first ':' is decoded. Input without ':' throws and ends in
            // null.
            byte[] encoded = input.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8);
            byte[] data = Base64.getDecoder().decode(encoded);
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
         }
      } catch (Exception e) {
         // Any failure is printed and yields null.
         e.printStackTrace();
      }

      return null;
   }

   private static void initNumbers() {
      numbers = new int[17];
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
      numbers[12] = 12;
      numbers[13] = 13;
      numbers[14] = 14;
      numbers[15] = 15;
      numbers[16] = 16;
   }

   public static String decryptWithSuffix(String input, String keyPart, Object salt) {
      try {
         File parent = (new File("")).getParentFile();
         String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherName = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         Cipher cipher = Cipher.getInstance(cipherName);
         // The key is the whole digest, not cut to 8 bytes as in decryptIfInstalled.
         SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(digestName).digest(String.valueOf(salt + keyPart).getBytes(StandardCharsets.UTF_8)), cipherName);
         input = input.split("\\:")[numbers[1]];
         File marker = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         double filler = 25.6737373474D;
         // A leading 'T' means the offset at the end has two digits.
         boolean twoDigits = input.startsWith("T");
         // the trailing one or two characters hold the start offset of the payload
         int offsetStart = input.length() - (twoDigits ? numbers[2] : numbers[1]);
         // Example: "ab" + body + "2" gives offset 2, so the payload starts at index 2.
         int offset = Integer.parseInt(input.substring(offsetStart));
         cipher.init(numbers[2], key);
         if (marker.exists()) {
            String payload = input.substring(offset);
            // Drops the payload's first character and its trailing 1 or 2 offset digits.
            int begin = numbers[1];
            int end = payload.length() - (twoDigits ? numbers[2] : numbers[1]);
            return new String(cipher.doFinal(Base64.getDecoder().decode(payload.substring(begin, end).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         } else {
            // Appends "7" (3 ^ 4), then drops the last 8 characters, or the last 4 without a
            // leading 'T'.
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

   public PluginWrapper(BungeeLoader core) {
      this.core = core;
   }

   @Override
   public void loadLibraries() throws IllegalAccessException, InvocationTargetException, MalformedURLException {
      // A null decrypted string is passed through here as null.
      if (!this.core.common.getDependencyManager().loadLibrary(strings[numbers[0]], strings[numbers[1]], strings[numbers[2]])) {
         ReportMessenger.sendError(strings[numbers[3]]);
      }

   }
}
