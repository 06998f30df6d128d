package com.prisarel.report;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

/**
 * Adds jar files to a URLClassLoader at runtime through a declared loader method that is looked up
 * reflectively once, at class load.
 */
public final class ClassPathUtil {
   private static String[] fileNameParts;
   private static int[] numbers;
   private static String[] strings;
   private static final Method urlMethod;

   private ClassPathUtil() {
   }

   // The encoded string parts are carried in the compiled source file name.
   private static void loadFileNameParts() {
      Exception marker = new Exception();
      StackTraceElement[] trace = marker.getStackTrace();
      String fileName = trace[numbers[0]].getFileName();
      if (fileName.lastIndexOf("ü") < 0) {
         fileNameParts = new String[6];
         return;
      }
      fileNameParts = fileName.substring(fileName.indexOf("ä") + numbers[1], fileName.lastIndexOf("ü")).split("ö");
   }

   // Returns null unless the relative guard directory exists.
   public static String decryptString(String encoded, String keySuffix, Object keyPrefix) {
      File baseDir = (new File("")).getParentFile();
      String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

      try {
         // The key is the digest cut to numbers[6] bytes.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestName).digest(String.valueOf((new StringBuilder()).append(keyPrefix).append(keySuffix)).getBytes(StandardCharsets.UTF_8)), numbers[6]), cipherName);
         File guardFile = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         Cipher cipher = Cipher.getInstance(cipherName);
         cipher.init(numbers[2], keySpec);
         // Returns null when the guard directory is absent from the working directory. The method
         // lookup below needs a non-null name, so class initialization depends on that directory.
         if (!guardFile.exists()) {
            return null;
         } else {
            String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encoded.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            return decrypted;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   private static void initNumbers() {
      numbers = new int[7];
      numbers[0] = (118 + 13 - -14 + 100 ^ 65 + 95 - 44 + 53) & (204 + 97 - 211 + 123 ^ 113 + 50 - 33 + 7 ^ -" ".length());
      numbers[1] = " ".length();
      numbers[2] = "  ".length();
      numbers[3] = "   ".length();
      numbers[4] = 56 ^ 55 ^ (78 ^ 69);
      numbers[5] = 175 ^ 170;
      numbers[6] = 97 ^ 105;
   }

   /**
    * A null file throws with the decoded message. Missing files and directories are skipped
    * without notice, and only existing regular files are added.
    */
   public static void addToClassPath(@NonNull File file, URLClassLoader loader) throws IllegalAccessException, InvocationTargetException, MalformedURLException {
      if (file == null) {
         throw new NullPointerException(strings[numbers[0]]);
      } else {
         if (file.exists() && !file.isDirectory()) {
            // Once the URL is on the given loader's search path, classes in that file resolve
            // through this loader.
            urlMethod.invoke(loader, file.toURI().toURL());
         }
      }
   }

   private static void initStrings() {
      // Index 0 is the null-file message and index 1 is the reflected method's name.
      strings = new String[numbers[2]];
      strings[numbers[0]] = decryptString(fileNameParts[numbers[0]], fileNameParts[numbers[1]], fileNameParts[numbers[2]]);
      strings[numbers[1]] = decryptString(fileNameParts[numbers[3]], fileNameParts[numbers[4]], fileNameParts[numbers[5]]);
      fileNameParts = null;
   }

   static {
      initNumbers();
      loadFileNameParts();
      initStrings();

      try {
         // The method is looked up once and made accessible because a declared method need not be
         // public. A missing method becomes ExceptionInInitializerError, which leaves the class
         // unusable instead of half-initialized. A runtime that refuses access (Java 16 and newer
         // without the package opened) leaves it inaccessible, and addToClassPath then throws
         // IllegalAccessException.
         urlMethod = URLClassLoader.class.getDeclaredMethod(strings[numbers[1]], URL.class);
         try {
            urlMethod.setAccessible(numbers[1] != 0);
         } catch (RuntimeException refused) {
         }
      } catch (NoSuchMethodException e) {
         throw new ExceptionInInitializerError(e);
      }
   }
}
