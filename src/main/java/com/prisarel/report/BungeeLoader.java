/*
 * Adapts a BungeeCord proxy plugin to the PluginBridge interface by forwarding lifecycle
 * callbacks, registration calls and accessors to one PluginCommon built in the constructor, and by
 * returning itself as the underlying Plugin. Scheduling calls wrap the given runnable or consumer
 * in a new TaskRunner started against this plugin. An enabled flag starts true, is set true again
 * in onLoad, and is cleared by shutdownPlugin and onDisable. A static initializer fills a number
 * table, reads an encrypted string table from the class's source file name and decrypts four
 * strings, which toString joins with the plugin name and version.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.plugin.Plugin;

public abstract class BungeeLoader extends Plugin implements PluginBridge<Plugin> {
  /**
   * Set only in the two-argument constructor; nearly every accessor and lifecycle method here
   * forwards to it.
   */
  final PluginCommon common;
  private final PluginWrapper loader = new PluginWrapper(this);
  /**
   * Starts true because intConstants[0] is 1; the static initializer has filled intConstants
   * before any instance field is set.
   */
  private boolean enabled = intConstants[0] != 0;

  @Override
  public Plugin original() {
    return this;
  }

  @Override
  public synchronized void registerListeners(Sink listener, Sink... listeners) {
    common.registerListeners(listener, listeners);
  }

  /**
   * Passes a null supplier; the protected lifecycle hooks below check for a null delegate before
   * calling it.
   */
  public BungeeLoader(String pluginName) {
    this(pluginName, null);
  }

  @Override
  public void sendMessage(String s) {
    getProxy().getLogger().info(s);
  }

  @Override
  public void onLoad() {
    // Sets the flag back to true before PluginCommon loads, so loading again after a disable
    // reports enabled.
    enabled = intConstants[0] != 0;
    common.load();
  }

  @Override
  public ReportService getSharedServer() {
    return common.getSharedServer();
  }

  @Override
  public void shutdownPlugin() {
    // intConstants[1] is 0, so the flag becomes false before the plugin is unloaded.
    enabled = intConstants[1] != 0;
    PluginUnloader.unloadPlugin(this);
  }

  @Override
  public TaskHandle runTask(boolean async, Consumer<TaskHandle> consumer) {
    return new TaskRunner(consumer).start(this);
  }

  /**
   * Each of these protected hooks does nothing when common has no delegate.
   */
  protected void loadPlugin() {
    PluginDelegate delegate = common.getDelegate();
    if (delegate != null) {
      delegate.loadPlugin();
    }
  }

  @Override
  public ServerSoftware getSoftware() {
    return ServerSoftware.BUNGEE;
  }

  protected void disablePlugin() {
    PluginDelegate delegate = common.getDelegate();
    if (delegate != null) {
      delegate.disablePlugin();
    }
  }

  protected void enablePlugin() {
    PluginDelegate delegate = common.getDelegate();
    if (delegate != null) {
      delegate.enablePlugin();
    }
  }

  @Override
  public <T> T getAbstractCore() {
    // Unchecked cast: the caller chooses T, and a wrong choice fails with ClassCastException at
    // the call site, not here.
    return (T) common.getDelegate();
  }

  @Override
  public String getVersion() {
    return getDescription().getVersion();
  }

  @Override
  public TaskHandle runTaskLater(boolean async, Runnable runnable, long delay, TimeUnit unit) {
    return new TaskRunner(runnable).startLater(this, delay, unit);
  }

  @Override
  public synchronized void registerCommands(PluginHolder<?> command, PluginHolder<?>... commands) {
    common.registerCommands(command, commands);
  }

  @Override
  public PluginContext getNplugin() {
    return common.getNplugin();
  }

  @Override
  public TaskHandle runTask(boolean async, Runnable runnable) {
    return new TaskRunner(runnable).start(this);
  }

  @Override
  public TaskHandle runTaskTimer(boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
    return new TaskRunner(runnable).startTimer(this, delay, period, unit);
  }

  @Override
  public void onEnable() {
    common.enable();
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public String getName() {
    return common.pluginName;
  }

  @Override
  public DependencyManager getDependencyManager() {
    return common.getDependencyManager();
  }

  @Override
  public PluginConfig getNConfig() {
    return common.getNConfig();
  }

  @Override
  public ReportDatabaseLoader getManagement() {
    return common.getManagement();
  }

  /**
   * Segments cut from the source file name; set to null once initDecodedStrings has used them.
   */
  private static String[] encodedStrings;
  /**
   * Four decrypted pieces of the text built by toString.
   */
  private static String[] decodedStrings;
  /**
   * Entry i holds i, except entries 0 and 1, which hold 1 and 0; the rest of the class indexes
   * this table instead of using literals.
   */
  private static int[] intConstants;

  static {
    // Order matters: both later steps read intConstants, and decryption needs the segments loaded
    // first.
    initIntConstants();
    loadEncodedSegments();
    initDecodedStrings();
  }

  private static void initIntConstants() {
    intConstants = new int[12];
    intConstants[0] = 1;
    intConstants[1] = 0;
    intConstants[2] = 2;
    intConstants[3] = 3;
    intConstants[4] = 4;
    intConstants[5] = 5;
    intConstants[6] = 6;
    intConstants[7] = 7;
    intConstants[8] = 8;
    intConstants[9] = 9;
    intConstants[10] = 10;
    intConstants[11] = 11;
  }

  // The encrypted string table is carried in the class's source file name, between 'ä' and 'ü'.
  private static void loadEncodedSegments() {
    // A new exception captures the current call stack without being thrown.
    StackTraceElement[] stackTrace = new Exception().getStackTrace();
    // Frame 0 is this method, so the file name read here belongs to this class. A name lacking
    // 'ü' carries no table, and the segments stay empty.
    StackTraceElement currentMethod = stackTrace[intConstants[1]];
    String fileName = currentMethod.getFileName();
    if (fileName.lastIndexOf('ü') < 0) {
      encodedStrings = new String[12];
      return;
    }
    // Keeps the text after the first 'ä' up to the last 'ü' and splits it on 'ö'; a name such as
    // "aäp0öp1üb" yields ["p0", "p1"].
    encodedStrings = fileName.substring(fileName.indexOf('ä') + intConstants[0],
            fileName.lastIndexOf('ü')).split("ö");
  }

  /**
   * PluginCommon is built and preloaded here, so preload runs at construction, before onLoad.
   */
  public BungeeLoader(String pluginName,
                      Supplier<? extends PluginDelegate> pluginDelegate) {
    common = new PluginCommon(pluginName, pluginDelegate, this);
    common.preload();
  }

  /**
   * Decrypts the second ':'-separated field of encodedData with a key derived from configBase64
   * followed by algorithmBase64; returns null when the checked file is missing or on any error.
   */
  public static String decryptSealedValue(String encodedData, String algorithmBase64, Object configBase64) {
    try {
      // An empty path has no parent, so this is null and the file built below resolves against the
      // working directory.
      File pluginsDirectory = new File("").getParentFile();
      String algorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      String transformation = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      // The digest is cut to its first 8 bytes (intConstants[8]) before it becomes the key.
      SecretKeySpec decryptionKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(algorithm)
                      .digest(String.valueOf(configBase64 + algorithmBase64).getBytes(StandardCharsets.UTF_8)),
              intConstants[8]), transformation);
      File scriptFile = new File(pluginsDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
      Cipher cipher = Cipher.getInstance(transformation);
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(intConstants[2], decryptionKey);

      // With the file absent the method falls through and returns null without decrypting.
      if (scriptFile.exists()) {
        String[] args = encodedData.split("\\:");
        byte[] segment = args[intConstants[0]].getBytes(StandardCharsets.UTF_8);
        byte[] decoded = Base64.getDecoder().decode(segment);
        return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Like decryptSealedValue, but keyed with the whole digest, and the payload sits inside the
   * second ':' field at an offset stored in that field's own last one or two characters.
   */
  public static String decryptLayeredValue(String encodedData, String algorithmBase64, Object configBase64) {
    try {
      File pluginsDirectory = new File("").getParentFile();
      String algorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      String blowfish = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
              StandardCharsets.UTF_8);
      SecretKeySpec decryptionKey = new SecretKeySpec(MessageDigest.getInstance(algorithm)
              .digest(String.valueOf(configBase64 + algorithmBase64).getBytes(StandardCharsets.UTF_8)), blowfish);
      Cipher cipher = Cipher.getInstance(blowfish);
      cipher.init(intConstants[2], decryptionKey);
      String[] args = encodedData.split("\\:");
      File scriptFile = new File(pluginsDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

      String targetOffsetRaw = args[intConstants[0]];
      // A leading 'T' makes the trailing offset and the cut suffix two characters wide instead of
      // one.
      boolean skipExtraByte = targetOffsetRaw.startsWith("T");
      int segment1 = args[intConstants[0]].length();

      // The trailing one or two characters hold the offset where the payload starts
      int offsetSubtraction = skipExtraByte ? intConstants[2] : intConstants[0];
      // For the field "xxAbcdeZ3" (no 'T') this index is 8, so the last character "3" gives offset
      // 3.
      int offsetIndex = segment1 - offsetSubtraction;

      String offsetStr = targetOffsetRaw.substring(offsetIndex);
      int offset = Integer.parseInt(offsetStr);

      if (scriptFile.exists()) {
        // Continuing the example, from offset 3 the field is "bcdeZ3"; dropping one leading and
        // one trailing character leaves "cdeZ", which is Base64-decoded and decrypted.
        byte[] segment = targetOffsetRaw.substring(offset).substring(intConstants[0],
                targetOffsetRaw.substring(offset).length() - (skipExtraByte ? intConstants[2] : intConstants[0])).getBytes(StandardCharsets.UTF_8);
        return new String(cipher.doFinal(Base64.getDecoder().decode(segment)), StandardCharsets.UTF_8);
      }

      String segment1Content = targetOffsetRaw.substring(offset);

      // 3 ^ intConstants[4] is 3 ^ 4 = 7, so "7" is appended and then 4 characters (8 with 'T')
      // cut from the end: "bcdeZ3" becomes "bcdeZ37" and then "bcd".
      byte[] segment2 = (segment1Content + (3 ^ intConstants[4])).substring(intConstants[1],
              (segment1Content + (3 ^ intConstants[4])).length() - (skipExtraByte ? intConstants[8] : intConstants[4])).getBytes(StandardCharsets.UTF_8);
      return new String(cipher.doFinal(Base64.getDecoder().decode(segment2)), StandardCharsets.UTF_8);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  @Override
  public void onDisable() {
    common.disable();
    // Cancels the tasks the proxy scheduler holds under this plugin, after PluginCommon has run
    // its disable.
    getProxy().getScheduler().cancel(this);
    enabled = intConstants[1] != 0;
  }

  @Override
  public File getCoreFolder() {
    return common.getCoreFolder();
  }

  @Override
  public String toString() {
    // Joins the name, decodedStrings[0] and the version, then either decodedStrings[1] when
    // getNplugin is null or the retry count between decodedStrings[2] and decodedStrings[3].
    return common.pluginName + decodedStrings[intConstants[1]] + getVersion()
            + (common.getNplugin() == null ? decodedStrings[intConstants[0]] : decodedStrings[intConstants[2]] + common.getNplugin().getRetryCount() + decodedStrings[intConstants[3]]);
  }

  protected void preloadPlugin() {
    PluginDelegate delegate = common.getDelegate();
    if (delegate != null) {
      delegate.preloadPlugin();
    }
  }

  private static void initDecodedStrings() {
    // Each call takes three consecutive segments as data, second key part and first key part:
    // (0,1,2), (3,4,5), (6,7,8) and (9,10,11).
    decodedStrings = new String[intConstants[4]];
    decodedStrings[intConstants[1]] = decryptSealedValue(encodedStrings[intConstants[1]], encodedStrings[intConstants[0]], encodedStrings[intConstants[2]]);
    decodedStrings[intConstants[0]] = decryptLayeredValue(encodedStrings[intConstants[3]], encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
    decodedStrings[intConstants[2]] = decryptLayeredValue(encodedStrings[intConstants[6]], encodedStrings[intConstants[7]], encodedStrings[intConstants[8]]);
    decodedStrings[intConstants[3]] = decryptLayeredValue(encodedStrings[intConstants[9]], encodedStrings[intConstants[10]], encodedStrings[intConstants[11]]);
    // The raw segments are no longer needed once all four strings are decrypted.
    encodedStrings = null;
  }

  @Override
  public TaskHandle runTaskLater(boolean async, Consumer<TaskHandle> consumer,
                                 long delay, TimeUnit unit) {
    return new TaskRunner(consumer).startLater(this, delay, unit);
  }

  @Override
  public TaskHandle runTaskTimer(boolean async, Consumer<TaskHandle> consumer,
                                 long delay, long period, TimeUnit unit) {
    return new TaskRunner(consumer).startTimer(this, delay, period, unit);
  }

  @Override
  public PluginLoader getPluginLoader() {
    return loader;
  }
}
