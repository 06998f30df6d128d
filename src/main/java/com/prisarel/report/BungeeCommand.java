/*
 * Proxy command that hands both execution and tab completion to a PluginHolder, after wrapping the
 * sender as a ReportSender. Players must pass a cooldown check before either path. When the holder
 * is async, a shared key set stops the same sender from being handled twice at once. Class
 * initialisation fills an integer table and a string table, which the handlers use as cooldown
 * names and key prefixes. The strings are read from the source file name reported by a stack trace
 * and decrypted with keys made from a message digest, and run() must be called to register the
 * command with the proxy.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

public final class BungeeCommand extends Command implements CommandFeature, TabExecutor {

   // Keys of senders whose command is currently being handled
   private static final Set<String> runningSenders;
   /**
    * Supplies the command name, aliases, cooldown settings, async flag and the targets for
    * dispatch and completion.
    */
   @NonNull
   private final PluginHolder<?> pluginContext;

   static {
      // Order matters: both later steps index into intConstants, and initDecodedStrings reads what
      // loadEncodedStrings stored.
      initIntConstants();
      loadEncodedStrings();
      initDecodedStrings();
      runningSenders = ConcurrentHashMap.newKeySet();
   }

   @Override
   public void execute(CommandSender sender, String[] args) {
      // Does nothing when no holder is set.
      if (pluginContext == null) return;

      String name = sender.getName();
      // Only ProxiedPlayer senders are rate-limited, and console and other senders skip the check;
      // a failed check drops the command without a reply.
      if (sender instanceof ProxiedPlayer && !Cooldowns.checkCooldown(name, decodedStrings[intConstants[0]], pluginContext.getThreshold())) {
         return;
      }

      // The key joins a decoded prefix with the lowercased name, so names differing only in case
      // share one slot; a prefix that failed to decode becomes the text "null" through
      // concatenation.
      String key = decodedStrings[intConstants[1]] + sender.getName().toLowerCase();
      boolean async = pluginContext.isAsync();
      // In async mode add returns false for a key already present, so a second call from a sender
      // whose first call is still running is dropped.
      if (async && !runningSenders.add(key)) return;

      try {
         // Players are wrapped through getConnection, and every other sender through
         // getBridgeServer.
         ReportSender reportSender = sender instanceof ProxiedPlayer ? SharedServerHolder.getConnection(sender) : SharedServerHolder.getBridgeServer(sender);
         pluginContext.dispatch(reportSender, this.getName(), args);
      } finally {
         // Removing the key in finally keeps an exception from dispatch from locking the sender
         // out.
         runningSenders.remove(key);
      }
   }

   @Override
   public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
      if (pluginContext == null) return null;

      String name = sender.getName();
      // Same gate as execute, but it uses getCooldown instead of getThreshold and its own cooldown
      // name; a blocked call returns null.
      if (sender instanceof ProxiedPlayer && !Cooldowns.checkCooldown(name, decodedStrings[intConstants[2]], pluginContext.getCooldown())) {
         return null;
      }

      // Built like the execute key but from its own decoded prefix entry.
      String key = decodedStrings[intConstants[3]] + name.toLowerCase();
      boolean async = pluginContext.isAsync();
      if (async && !runningSenders.add(key)) return null;

      try {
         ReportSender reportSender = sender instanceof ProxiedPlayer ? SharedServerHolder.getConnection(sender) : SharedServerHolder.getBridgeServer(sender);
         // The suggestions are whatever the holder's execute call returns.
         return pluginContext.execute(reportSender, this.getName(), args);
      } finally {
         runningSenders.remove(key);
      }
   }

   public BungeeCommand(PluginHolder<?> pluginContext) {
      // Registers under the holder's name with a null permission, and uses the holder's aliases as
      // extra labels.
      super(pluginContext.getName(), null, pluginContext.getAliases().toArray(new String[intConstants[0]]));
      this.pluginContext = pluginContext;
   }

   @Override
   public void run() {
      BungeeCord bungeeCord = BungeeCord.getInstance();
      // registerCommand needs the owning proxy Plugin, so the holder's plugin is unwrapped to that
      // type.
      bungeeCord.getPluginManager().registerCommand(pluginContext.getPlugin().getOriginalAs(Plugin.class), this);
   }


   /**
    * Has no initializer, so the value assigned in the static block above is kept rather than reset
    * by field initialisation.
    */
   private static String[] encodedStrings;

   // The encoded strings are packed into the source file name
   private static void loadEncodedStrings() {
      // The file name comes from the stack frame at index intConstants[0].
      String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
      // Without the "ü" marker the table becomes twelve nulls, and each decrypt call then fails
      // inside its try and yields null.
      if (fileName.lastIndexOf("ü") < 0) {
         encodedStrings = new String[12];
         return;
      }
      // Takes the text after the first "ä" up to the last "ü" and splits it on "ö". The pieces are
      // consumed three at a time below.
      encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
   }

   private static String[] decodedStrings;

   private static void initDecodedStrings() {
      decodedStrings = new String[intConstants[4]];
      // Each entry uses three consecutive pieces: the ciphertext, then two values that are
      // concatenated to form the key material.
      decodedStrings[intConstants[0]] = BungeeCommand.decryptIfPluginExists(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]], encodedStrings[intConstants[2]]);
      decodedStrings[intConstants[1]] = BungeeCommand.decryptWithLength(encodedStrings[intConstants[3]], encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
      decodedStrings[intConstants[2]] = BungeeCommand.decryptIfPluginExists(encodedStrings[intConstants[6]], encodedStrings[intConstants[7]], encodedStrings[intConstants[8]]);
      decodedStrings[intConstants[3]] = BungeeCommand.decryptWithLength(encodedStrings[intConstants[9]], encodedStrings[intConstants[10]], encodedStrings[intConstants[11]]);
      // Released once decoding is done.
      encodedStrings = null;
   }

   /**
    * Uses only the part after the first ':'. Digits at its end give how many leading characters to
    * skip: two digits when it starts with "T", otherwise one. For example, "Tabcd" + "X" + payload
    * + "05" gives offset 5, which leaves "X" + payload + "05", and substring(1, length - 2) then
    * yields the Base64 payload to decrypt. Any exception is printed and null is returned.
    */
   public static String decryptWithLength(String encrypted, String algorithm, Object o) {
      try {
         File file = new File("").getParentFile();
         String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
         // The key is the digest of o's string form followed by algorithm, so both arguments
         // change the key.
         SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm).digest((o + algorithm).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
         Cipher cipher = Cipher.getInstance(cipherAlgorithm);
         cipher.init(intConstants[2], secretKeySpec);
         encrypted = encrypted.split("\\:")[intConstants[1]];
         double v = 25.6737373474;
         // getParentFile of an empty path is null, so this folder resolves against the working
         // directory; whether it exists picks one of the two slicing paths below.
         File folder = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         boolean t = encrypted.startsWith("T");
         String substring = encrypted.substring(encrypted.length() - (t ? intConstants[2] : intConstants[1]));
         if (folder.exists()) {
            encrypted = encrypted.substring(Integer.parseInt(substring));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.substring(intConstants[1], encrypted.length() - (t ? intConstants[2] : intConstants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         } else {
            // Without the folder, a number is appended and different trim amounts apply, so the
            // same input is sliced differently.
            encrypted = encrypted.substring(Integer.parseInt(substring)) + (intConstants[3] ^ intConstants[4]);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.substring(intConstants[0], encrypted.length() - (t ? intConstants[8] : intConstants[4])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         return null;
      }
   }

   /**
    * Base64-decodes and decrypts the part after the first ':' with a key cut to the first
    * intConstants[8] bytes of the digest. Returns null when the folder is absent or when anything
    * throws.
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

   /**
    * Index table used by every other static step, so it is filled first.
    */
   private static int[] intConstants;

   private static void initIntConstants() {
      intConstants = new int[12];
      intConstants[0] = (71 + 131 - 79 + 79 ^ 84 + 112 - 127 + 62) & ((0x17 ^ 0x61 ^ (0x12 ^ 0x2D) ^ -1) & (7 ^ 0x3F ^ (0x7F ^ 0x2D) ^ -1));
      intConstants[1] = 1;
      intConstants[2] = 2;
      intConstants[3] = 3;
      intConstants[4] = 47 + 78 - 112 + 161 ^ 91 + 126 - 205 + 158;
      intConstants[5] = 5;
      intConstants[6] = 6;
      intConstants[7] = 7;
      intConstants[8] = 8;
      intConstants[9] = 9;
      intConstants[10] = 10;
      intConstants[11] = 11;
   }

}
