package com.prisarel.report;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * A task handed to the host's scheduler: now, later, or repeatedly. On the proxy every task runs
 * off the main thread; on Bukkit the caller chooses. Delays are turned into ticks there.
 */
final class TaskRunner implements TaskHandle {
    private final Runnable runnable;
    private final Consumer<TaskHandle> consumer;
    private Object task;
    private boolean repeating;

    TaskRunner(Runnable runnable) {
        this.runnable = runnable;
        this.consumer = null;
    }

    TaskRunner(Consumer<TaskHandle> consumer) {
        this.runnable = null;
        this.consumer = consumer;
    }

    @Override
    public void execute() {
        if (runnable != null) {
            runnable.run();
        } else {
            consumer.accept(this);
        }
    }

    TaskHandle start(PluginBridge<?> plugin) {
        return start(plugin, true);
    }

    TaskHandle startLater(PluginBridge<?> plugin, long delay, TimeUnit unit) {
        return startLater(plugin, true, delay, unit);
    }

    TaskHandle startTimer(PluginBridge<?> plugin, long delay, long period, TimeUnit unit) {
        return startTimer(plugin, true, delay, period, unit);
    }

    TaskHandle start(PluginBridge<?> plugin, boolean async) {
        return startLater(plugin, async, 0, TimeUnit.MILLISECONDS);
    }

    TaskHandle startLater(PluginBridge<?> plugin, boolean async, long delay, TimeUnit unit) {
        if (plugin.getSoftware() == ServerSoftware.BUNGEE) {
            task = ProxyServer.getInstance().getScheduler().schedule(plugin.getOriginalAs(Plugin.class), this::execute, delay, unit);
        } else if (async) {
            task = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin.getOriginalAs(org.bukkit.plugin.Plugin.class), this::execute, ticks(delay, unit));
        } else {
            task = Bukkit.getScheduler().runTaskLater(plugin.getOriginalAs(org.bukkit.plugin.Plugin.class), this::execute, ticks(delay, unit));
        }
        return this;
    }

    TaskHandle startTimer(PluginBridge<?> plugin, boolean async, long delay, long period, TimeUnit unit) {
        repeating = true;
        if (plugin.getSoftware() == ServerSoftware.BUNGEE) {
            task = ProxyServer.getInstance().getScheduler().schedule(plugin.getOriginalAs(Plugin.class), this::execute, delay, period, unit);
        } else if (async) {
            task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin.getOriginalAs(org.bukkit.plugin.Plugin.class), this::execute, ticks(delay, unit), ticks(period, unit));
        } else {
            task = Bukkit.getScheduler().runTaskTimer(plugin.getOriginalAs(org.bukkit.plugin.Plugin.class), this::execute, ticks(delay, unit), ticks(period, unit));
        }
        return this;
    }

    private static long ticks(long delay, TimeUnit unit) {
        return unit.toMillis(delay) / 50;
    }

    @Override
    public boolean isCancelled() {
        return task instanceof BukkitTask && ((BukkitTask) task).isCancelled();
    }

    /**
     * Neither host orders its tasks by priority.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isScheduled() {
        return repeating && !isCancelled();
    }

    @Override
    public Runnable getRunnable() {
        return this::execute;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T original() {
        return (T) task;
    }
}
