/*
 * Keeps the plugin passed to accept in a generically typed field and registers this listener with
 * it.
 */
package com.prisarel.report.ncore.bukkit.events;

public abstract class AbstractBukkitListener<Plugin> implements BukkitListenerRegistrar {

    protected Plugin plugin;

    @Override
    public void accept(Object target) {
        plugin = (Plugin) target;
        // A non-plugin target fails here with ClassCastException.
        org.bukkit.plugin.Plugin plugin = (org.bukkit.plugin.Plugin) target;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
