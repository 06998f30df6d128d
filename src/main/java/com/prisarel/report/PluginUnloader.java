package com.prisarel.report;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Takes a plug-in out of the running proxy: disabled, its commands, listeners and tasks removed.
 */
final class PluginUnloader {

    private PluginUnloader() {
    }

    static void unloadPlugin(Plugin plugin) {
        PluginManager manager = plugin.getProxy().getPluginManager();
        plugin.onDisable();
        manager.unregisterCommands(plugin);
        manager.unregisterListeners(plugin);
        plugin.getProxy().getScheduler().cancel(plugin);
    }
}
