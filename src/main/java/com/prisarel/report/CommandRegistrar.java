/*
 * Registers a Bukkit command at runtime and routes its execution and tab completion to a
 * PluginHolder. The static block builds an index table, reads encrypted fragments from this
 * class's source file name and decrypts them into the message table, so it must finish before any
 * instance exists. run() builds the command and adds it to the plugin manager's command map.
 * onCommand and onTabComplete then share one flow: a per-player cooldown, an optional
 * one-call-per-sender lock held in a shared concurrent set, and a wrapped sender handed to the
 * holder.
 */
package com.prisarel.report;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CommandRegistrar implements CommandExecutor, CommandFeature, TabCompleter {

  /**
   * Decrypted messages, nine slots sized by numbers[9]; a slot is null when its decryption fails
   * or is skipped.
   */
  private static String[] strings;
  private static String[] encodedParts;
  private static final Set<String> runningKeys;
  /**
   * Index table: numbers[0] is 1, numbers[1] is 0, and every other slot holds its own index, so
   * `numbers[0] != 0` is always true.
   */
  private static int[] numbers;

  /**
   * The constructor is opened with setAccessible(true); on any failure the error is logged and
   * null is returned, which run() treats as nothing to register.
   */
  private PluginCommand createPluginCommand() {
    try {
      Constructor<PluginCommand> c = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
      c.setAccessible(numbers[0] != 0);
      PluginCommand pluginCommand = c.newInstance(plugin.getName(), plugin.getPlugin().original());
      pluginCommand.setAliases(plugin.getAliases());
      String description = plugin.getDescription();
      // A missing description falls back to decrypted slot 6.
      if (description == null) {
        description = strings[numbers[6]];
      }
      pluginCommand.setDescription(description);
      // Both roles point at this instance, so Bukkit routes every call for the command to
      // onCommand and onTabComplete.
      pluginCommand.setExecutor(this);
      pluginCommand.setTabCompleter(this);
      return pluginCommand;
    } catch (Exception ex) {
      ReportMessenger.logError(strings[numbers[7]] + ex.getLocalizedMessage(), ex);
    }
    return null;
  }

  /**
   * Each slot is decoded from a triple of payload, salt and seed; slots 0 to 6 use file-name
   * fragments 0 to 20 and slots 7 and 8 use literals. The fragments are dropped afterwards, so
   * this can only run once, from the static block. Null fragments end in null slots, because both
   * decoders catch the resulting error.
   */
  private static void decodeStrings() {
    strings = new String[numbers[9]];
    strings[numbers[1]] = decodeWithOffset(encodedParts[numbers[1]], encodedParts[numbers[0]], encodedParts[numbers[2]]);
    strings[numbers[0]] = decodeWithShortKey(encodedParts[numbers[3]], encodedParts[numbers[4]], encodedParts[numbers[5]]);
    strings[numbers[2]] = decodeWithShortKey(encodedParts[numbers[6]], encodedParts[numbers[7]], encodedParts[numbers[8]]);
    strings[numbers[3]] = decodeWithShortKey(encodedParts[numbers[9]], encodedParts[numbers[10]], encodedParts[numbers[11]]);
    strings[numbers[4]] = decodeWithOffset(encodedParts[numbers[12]], encodedParts[numbers[13]], encodedParts[numbers[14]]);
    strings[numbers[5]] = decodeWithShortKey(encodedParts[numbers[15]], encodedParts[numbers[16]], encodedParts[numbers[17]]);
    strings[numbers[6]] = decodeWithShortKey(encodedParts[numbers[18]], encodedParts[numbers[19]], encodedParts[numbers[20]]);
    strings[numbers[7]] = decodeWithOffset("PRISAREL_OBF:FViBr45zAxxRouSo7D2A2rV1vUibD38TLO1KzO9N0yrXuI=2", "HHstG",
        "NmVkYTdudWxsNmVkYTc=");
    strings[numbers[8]] = decodeWithOffset("PRISAREL_OBF:FwmFIZkk1yfLbOTsBktt5zExSM+jR+sl6N9MrtQBC/dmcvHM607yAYSwf2dVhhWM+2LH3", "rjBsC",
        "NmM4ZTdudWxsNmM4ZTc=");
    encodedParts = null;
  }

  /**
   * The key is a digest of the seed followed by the salt, and only the text after the payload's
   * first colon is Base64-decoded and decrypted. Decryption happens only when the file named by
   * the Base64 literal exists; otherwise, or on any error, the result is null.
   */
  public static String decodeWithShortKey(String payload, String salt, Object seed) {
    try {
      // `new File("")` has no parent, so this is null and the file below resolves against the
      // working directory.
      File file2 = new File("").getParentFile();
      String secretKey = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      String algorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      // The digest is cut down to the first eight bytes to form the key
      SecretKeySpec aesKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(secretKey).digest(String.valueOf(new StringBuilder().append(seed).append(salt)).getBytes(StandardCharsets.UTF_8)), numbers[8]), algorithm);
      File file = new File(file2, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
      Cipher cipher = Cipher.getInstance(algorithm);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(numbers[2], aesKey);
      if (file.exists()) {
        String hex = payload.split("\\:")[numbers[0]];
        byte[] hexBytes = hex.getBytes(StandardCharsets.UTF_8);
        byte[] decodedHex = Base64.getDecoder().decode(hexBytes);
        byte[] info = cipher.doFinal(decodedHex);
        return new String(info, StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return null;
  }

  /**
   * Must run before every other static step, because they all index through this table.
   */
  private static void initNumbers() {
    numbers = new int[21];
    numbers[0] = 1;
    numbers[1] = 0;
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
    numbers[17] = 17;
    numbers[18] = 18;
    numbers[19] = 19;
    numbers[20] = 20;
  }

  public CommandRegistrar(PluginHolder<?> plugin) {
    if (plugin == null) {
      // The static block has already filled strings, so this message slot is available here.
      throw new NullPointerException(strings[numbers[8]]);
    }
    this.plugin = plugin;
  }

  private final @NonNull PluginHolder<?> plugin;

  @Override
  public void run() {
    // A null command means creation failed and was already logged.
    PluginCommand command = createPluginCommand();
    if (command == null) {
      return;
    }
    try {
      // getDeclaredField only sees fields declared on the manager's exact runtime class, not on
      // its superclasses.
      Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField(strings[numbers[4]]);
      commandMapField.setAccessible(numbers[0] != 0);
      Object commandMap = commandMapField.get(Bukkit.getPluginManager());
      if (commandMap instanceof CommandMap) {
        // The lowercase plugin name becomes the fallback prefix, so the command is also reachable
        // as "prefix:name". A field value that is not a CommandMap is skipped silently.
        String prefix = plugin.getPlugin().getName().toLowerCase();
        ((CommandMap) commandMap).register(prefix, command);
      }
    } catch (Exception ex) {
      ReportMessenger.logError(strings[numbers[5]] + ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    if (plugin == null) {
      // Bukkit treats a null list as no custom completions.
      return null;
    }
    String senderName = sender.getName();
    if (sender instanceof Player) {
      // Only players are throttled, using bucket slot 2 and the holder's cooldown; console and
      // other senders skip this check.
      if (!Cooldowns.checkCooldown(senderName, strings[numbers[2]], plugin.getCooldown())) {
        return null;
      }
    }
    // Lowercasing makes names that differ only in case share one lock key.
    String key = strings[numbers[3]] + senderName.toLowerCase();
    boolean async = plugin.isAsync();
    // Returning before the try means a refused call never removes the key that the running call
    // still holds.
    if (async && !runningKeys.add(key)) {
      return null;
    }
    try {
      // Players are wrapped through getConnection, and all other senders through getBridgeServer.
      ReportSender reportSender = sender instanceof Player ? SharedServerHolder.getConnection(sender) : SharedServerHolder.getBridgeServer(sender);
      return plugin.execute(reportSender, label, args);
    } finally {
      runningKeys.remove(key);
    }
  }

  /**
   * Always returns true, so Bukkit never prints the usage text. The flow matches onTabComplete but
   * uses message slots 0 and 1 and the holder's threshold.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (plugin == null) {
      return numbers[0] != 0;
    }
    String senderName = sender.getName();
    if (sender instanceof Player) {
      if (!Cooldowns.checkCooldown(senderName, strings[numbers[1]], plugin.getThreshold())) {
        return numbers[0] != 0;
      }
    }
    String key = strings[numbers[0]] + senderName.toLowerCase();
    boolean async = plugin.isAsync();
    if (async && !runningKeys.add(key)) {
      return numbers[0] != 0;
    }
    try {
      ReportSender reportSender = sender instanceof Player ? SharedServerHolder.getConnection(sender) : SharedServerHolder.getBridgeServer(sender);
      plugin.dispatch(reportSender, label, args);
    } finally {
      runningKeys.remove(key);
    }
    return numbers[0] != 0;
  }

  static {
    // Order matters: the index table first, then the fragments, then the decryption that consumes
    // and clears them. The final lock set is assigned last.
    initNumbers();
    loadEncodedParts();
    decodeStrings();
    runningKeys = ConcurrentHashMap.newKeySet();
  }

  // Reads the encrypted string fragments embedded in this class's source file name
  private static void loadEncodedParts() {
    // Frame 0 (numbers[1]) is this method, so this reads the class's own source file name. A
    // name without the table leaves the parts empty.
    String unobfuscatedName = (new Exception()).getStackTrace()[numbers[1]].getFileName();
    // Without the closing marker, 21 empty slots keep the indexing in decodeStrings in bounds.
    if (unobfuscatedName.lastIndexOf("\u00fc") < 0) {
      encodedParts = new String[21];
      return;
    }
    // Fragments lie between the first "ä" and the last "ü" and are separated by "ö"; for example,
    // "xäaöbücd" yields ["a", "b"]. decodeStrings reads fragments 0 to 20, so a marked name must
    // yield at least 21.
    encodedParts = unobfuscatedName.substring(unobfuscatedName.indexOf("\u00e4") + numbers[0], unobfuscatedName.lastIndexOf("\u00fc")).split("\u00f6");
  }

  /**
   * The key is the full digest of the seed followed by s, used with the cipher named by the second
   * literal. The text after the colon ends with a start offset: two digits when it begins with
   * "T", otherwise one.
   */
  public static String decodeWithOffset(String payload, String s, Object seed) {
    try {
      File file2 = (new File("")).getParentFile();
      String secretKey = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      String algorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      SecretKeySpec aesKey = new SecretKeySpec(MessageDigest.getInstance(secretKey).digest(String.valueOf((new StringBuilder()).append(seed).append(s)).getBytes(StandardCharsets.UTF_8)), algorithm);
      Cipher cipher = Cipher.getInstance(algorithm);
      cipher.init(numbers[2], aesKey);
      String info = payload.split("\\:")[numbers[0]];
      File file1 = new File(file2, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
      // The trailing one or two digits hold the offset where the encrypted data starts
      boolean t = info.startsWith("T");
      int i = info.length() - (t ? numbers[2] : numbers[0]);
      String qs = info.substring(i);
      // Example: "abcdefgh3" gives q = 3.
      int q = Integer.parseInt(qs);
      double scale = 25.6737373474;
      // When the file exists, "abcdefgh3" is cut to "defgh3", then one character is dropped from
      // each end, giving "efgh" for decryption.
      if (file1.exists()) {
        info = info.substring(q);
        int b = numbers[0];
        int e = info.length() - (t ? numbers[2] : numbers[0]);
        String actualPayload = info.substring(b, e);
        byte[] actualPayloadBytes = actualPayload.getBytes(StandardCharsets.UTF_8);
        byte[] aesPayload = Base64.getDecoder().decode(actualPayloadBytes);
        byte[] out = cipher.doFinal(aesPayload);
        return new String(out, StandardCharsets.UTF_8);
      } else {
        // When the file is missing, 3 ^ 4 appends "7", and "defgh37" is cut to its first length
        // minus 4 characters, "def".
        info = info.substring(q) + ("   ".length() ^ numbers[4]);
        int b = numbers[1];
        int e = info.length() - (!t ? numbers[4] : numbers[8]);
        String actualPayload = info.substring(b, e);
        byte[] aesPayload = Base64.getDecoder().decode(actualPayload.getBytes(StandardCharsets.UTF_8));
        byte[] out = cipher.doFinal(aesPayload);
        return new String(out, StandardCharsets.UTF_8);
      }
    } catch (Exception ex) {
      // Every failure, including a bad offset, bad Base64 or a wrong key, prints the trace and
      // yields null.
      ex.printStackTrace();
      return null;
    }
  }
}
