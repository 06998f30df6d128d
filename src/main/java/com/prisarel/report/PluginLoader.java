package com.prisarel.report;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

/**
 * A plugin's lifecycle steps (preload, load, enable, disable, library loading), together with
 * access to the plugin's shared server, per-key enablement and its configuration adapter.
 */
public interface PluginLoader {

    void preloadPlugin();

    void loadPlugin();

    void enablePlugin();

    void disablePlugin();

    ReportService getSharedServer();

    boolean isEnabledFor(String key);

    void loadLibraries() throws IllegalAccessException, InvocationTargetException, MalformedURLException;

    StorageBridge getConfigAdapter();
}
