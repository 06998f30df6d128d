package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The running plug-in's release record: read from the address in the plug-in's settings
 * (release-record), retried on failure when asked.
 */
public class PluginContext {
    private static final int ATTEMPTS = 3;

    private final PluginBridge<?> plugin;
    private ReportManager settings;
    private int retryCount;

    public PluginContext(PluginBridge<?> plugin) {
        this.plugin = plugin;
    }

    public void load(String prefix, boolean retry) {
        String address = plugin.getNConfig().getString("release-record", null);
        if (address == null) {
            return;
        }
        do {
            try (InputStream in = new URL(address).openStream()) {
                settings = new ReportManager((Map<?, ?>) new Yaml().load(in));
                plugin.sendMessage(prefix + "Release " + settings.getExpectedVersion() + " found");
                return;
            } catch (IOException | ClassCastException e) {
                retryCount++;
            }
        } while (retry && retryCount < ATTEMPTS);
        plugin.sendMessage(prefix + "No release record at " + address);
    }

    public ReportManager getSettings() {
        return settings;
    }

    public File getJarFile() {
        return FileUtils.getClassLocation(plugin.getClass());
    }

    public PluginBridge<?> getPlugin() {
        return plugin;
    }

    public String getCurrentVersion() {
        return plugin.getVersion();
    }

    public int getRetryCount() {
        return retryCount;
    }
}
