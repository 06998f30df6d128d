package com.prisarel.report;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

/**
 * Plugin lifecycle. loadLibraries surfaces reflection and URL failures as checked exceptions.
 */
public interface ReportPlugin2 {

    void preloadPlugin();

    void loadPlugin();

    void enablePlugin();

    void disablePlugin();

    ReportService getConfig();

    boolean isEnabledFor(String key);

    void loadLibraries() throws IllegalAccessException, InvocationTargetException, MalformedURLException;

    StorageBridge getServer();
}
