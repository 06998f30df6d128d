package com.prisarel.report;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a library jar into the plug-in's folder and adds it to the plug-in's class loader.
 */
public class DependencyManager {
    private final PluginBridge<?> plugin;

    public DependencyManager(PluginBridge<?> plugin) {
        this.plugin = plugin;
    }

    /**
     * False when the jar cannot be fetched. A jar fetched before is not fetched again.
     */
    public boolean loadLibrary(String url, String fileName, String className) throws IllegalAccessException, InvocationTargetException, MalformedURLException {
        if (CryptoHelper.isClassAvailable(className)) {
            return true;
        }
        File file = new File(new File(plugin.getCoreFolder(), "libraries"), fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                ReportMessenger.logError(url, e);
                return false;
            }
        }
        ClassPathUtil.addToClassPath(file, (URLClassLoader) plugin.getClass().getClassLoader());
        return true;
    }
}
