/*
 * Lets a BungeeCord listener act as a Sink: accepting a plugin registers this listener with that
 * plugin's proxy plugin manager.
 */
package com.prisarel.report.ncore.bungee.events;

import com.prisarel.report.Sink;

import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;

public interface BungeeListenerRegistrar extends Listener, Sink {

    @Override
    default <T> void accept(T target) {
        Plugin plugin = (Plugin) target;
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }
}
