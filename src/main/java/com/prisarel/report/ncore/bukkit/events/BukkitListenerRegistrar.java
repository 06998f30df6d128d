package com.prisarel.report.ncore.bukkit.events;

import com.prisarel.report.BukkitLoader;
import com.prisarel.report.Sink;

import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public interface BukkitListenerRegistrar extends Sink, Listener {

    @Override
    default <T> void accept(T target) {
        // Target must be a BukkitLoader; any other object throws ClassCastException here.
        Plugin plugin = (BukkitLoader) target;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
}
