package com.prisarel.report;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The lifecycle both loaders share. preload builds the delegate and hands the host's config
 * adapter and server to ReportFile and SharedServerHolder; enable runs the description check, then
 * library loading, the old data migration, then the delegate.
 */
final class PluginCommon {

    final String pluginName;
    private final Supplier<? extends PluginDelegate> supplier;
    private final PluginBridge<?> loader;
    private PluginDelegate delegate;
    private ReportService sharedServer;
    private DependencyManager dependencyManager;
    private PluginContext nplugin;
    private ReportDatabaseLoader management;

    PluginCommon(String pluginName, Supplier<? extends PluginDelegate> supplier, PluginBridge<?> loader) {
        this.pluginName = pluginName;
        this.supplier = supplier;
        this.loader = loader;
    }

    void preload() {
        PluginLoader bootstrap = loader.getPluginLoader();
        ReportFile.setAdapter(bootstrap.getConfigAdapter());
        sharedServer = bootstrap.getSharedServer();
        SharedServerHolder.init(loader.getSoftware(), sharedServer);
        dependencyManager = new DependencyManager(loader);
        nplugin = new PluginContext(loader);
        if (supplier != null) {
            delegate = supplier.get();
            delegate.delegate = loader;
        }
        bootstrap.preloadPlugin();
    }

    void load() {
        loader.getPluginLoader().loadPlugin();
    }

    void enable() {
        PluginLoader bootstrap = loader.getPluginLoader();
        if (bootstrap.isEnabledFor(pluginName)) {
            if (loader.isEnabled()) {
                loader.shutdownPlugin();
            }
            return;
        }
        try {
            bootstrap.loadLibraries();
        } catch (Exception e) {
            ReportMessenger.logError(e.toString(), e);
        }
        management = new ReportDatabaseLoader(loader);
        bootstrap.enablePlugin();
    }

    void disable() {
        loader.getPluginLoader().disablePlugin();
    }

    /**
     * Runs a lifecycle step of the delegate, when there is one.
     */
    void forward(Consumer<PluginDelegate> step) {
        if (delegate != null) {
            step.accept(delegate);
        }
    }

    PluginDelegate getDelegate() {
        return delegate;
    }

    ReportService getSharedServer() {
        return sharedServer;
    }

    DependencyManager getDependencyManager() {
        return dependencyManager;
    }

    PluginContext getNplugin() {
        return nplugin;
    }

    ReportDatabaseLoader getManagement() {
        return management;
    }

    PluginConfig getNConfig() {
        return new ReportFile("config.yml", getCoreFolder());
    }

    File getCoreFolder() {
        return loader.getDataFolder();
    }

    void registerCommands(PluginHolder<?> command, PluginHolder<?>... commands) {
        command.setTarget(loader);
        for (PluginHolder<?> other : commands) {
            other.setTarget(loader);
        }
    }

    void registerListeners(Sink listener, Sink... listeners) {
        listener.accept(loader.original());
        for (Sink other : listeners) {
            other.accept(loader.original());
        }
    }
}
