package com.prisarel.report;

import java.io.File;

/**
 * The plug-in's own logic behind either loader. delegate is the loader it runs in.
 */
public abstract class PluginDelegate {

    protected PluginBridge<?> delegate;

    public void preloadPlugin() {
    }

    public void loadPlugin() {
    }

    public void enablePlugin() {
    }

    public void disablePlugin() {
    }

    public void registerCommands(PluginHolder<?> command, PluginHolder<?>... commands) {
        delegate.registerCommands(command, commands);
    }

    public void registerListeners(Sink listener, Sink... listeners) {
        delegate.registerListeners(listener, listeners);
    }

    public File getDataFolder() {
        return delegate.getDataFolder();
    }
}
