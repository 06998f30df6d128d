package com.prisarel.report;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit loader that bukkit/nReportBukkit extends: the JavaPlugin twin of BungeeLoader.
 */
public abstract class BukkitLoader extends JavaPlugin implements PluginBridge<Plugin> {
  final PluginCommon common;
  private final PluginBootstrap loader = new PluginBootstrap(this);

  public BukkitLoader(String pluginName, Supplier<? extends PluginDelegate> pluginDelegate) {
    // common.preload() runs inside the constructor, before the server calls onLoad().
    common = new PluginCommon(pluginName, pluginDelegate, this);
    common.preload();
  }

  @Override
  public Plugin original() {
    return this;
  }

  @Override
  public void onLoad() {
    common.load();
  }

  @Override
  public void onEnable() {
    common.enable();
  }

  @Override
  public void onDisable() {
    common.disable();
    getServer().getScheduler().cancelTasks(this);
  }

  protected void preloadPlugin() {
    common.forward(PluginDelegate::preloadPlugin);
  }

  protected void loadPlugin() {
    common.forward(PluginDelegate::loadPlugin);
  }

  protected void enablePlugin() {
    common.forward(PluginDelegate::enablePlugin);
  }

  protected void disablePlugin() {
    common.forward(PluginDelegate::disablePlugin);
  }

  @Override
  public void sendMessage(String s) {
    getLogger().info(s);
  }

  @Override
  public void shutdownPlugin() {
    getServer().getPluginManager().disablePlugin(this);
  }

  @Override
  public ServerSoftware getSoftware() {
    return ServerSoftware.BUKKIT;
  }

  @Override
  public String getName() {
    return common.pluginName;
  }

  @Override
  public String getVersion() {
    return getDescription().getVersion();
  }

  @Override
  public ReportService getSharedServer() {
    return common.getSharedServer();
  }

  @Override
  public <T> T getAbstractCore() {
    return (T) common.getDelegate();
  }

  @Override
  public PluginContext getNplugin() {
    return common.getNplugin();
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

  @Override
  public File getCoreFolder() {
    return common.getCoreFolder();
  }

  @Override
  public PluginLoader getPluginLoader() {
    return loader;
  }

  @Override
  public synchronized void registerCommands(PluginHolder<?> command, PluginHolder<?>... commands) {
    common.registerCommands(command, commands);
  }

  @Override
  public synchronized void registerListeners(Sink listener, Sink... listeners) {
    common.registerListeners(listener, listeners);
  }

  @Override
  public TaskHandle runTask(boolean async, Consumer<TaskHandle> consumer) {
    return new TaskRunner(consumer).start(this, async);
  }

  @Override
  public TaskHandle runTask(boolean async, Runnable runnable) {
    return new TaskRunner(runnable).start(this, async);
  }

  @Override
  public TaskHandle runTaskLater(boolean async, Consumer<TaskHandle> consumer, long delay, TimeUnit unit) {
    return new TaskRunner(consumer).startLater(this, async, delay, unit);
  }

  @Override
  public TaskHandle runTaskLater(boolean async, Runnable runnable, long delay, TimeUnit unit) {
    return new TaskRunner(runnable).startLater(this, async, delay, unit);
  }

  @Override
  public TaskHandle runTaskTimer(boolean async, Consumer<TaskHandle> consumer, long delay, long period, TimeUnit unit) {
    return new TaskRunner(consumer).startTimer(this, async, delay, period, unit);
  }

  @Override
  public TaskHandle runTaskTimer(boolean async, Runnable runnable, long delay, long period, TimeUnit unit) {
    return new TaskRunner(runnable).startTimer(this, async, delay, period, unit);
  }
}
