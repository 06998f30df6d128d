/*
 * Keeps the plugin passed to accept in a generically typed field and registers this listener
 * through its proxy's plugin manager.
 */
package com.prisarel.report.ncore.bungee.events;

public abstract class AbstractBungeeListener<Plugin> implements BungeeListenerRegistrar {

    protected Plugin plugin;

    @Override
    public <T> void accept(T target) {
        plugin = (Plugin) target;
        net.md_5.bungee.api.plugin.Plugin plugin = (net.md_5.bungee.api.plugin.Plugin) target;
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
