/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.prisarel.stubs.Idle;

import org.bukkit.plugin.Plugin;

/** One "server thread" for sync tasks and a small pool for async ones; a tick is 50 ms. */
public class BukkitScheduler {
    private final Idle main = new Idle(1, "Server thread");
    private final Idle async = new Idle(2, "Craft Scheduler Thread");
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean sync) {
        BukkitTask handle = new BukkitTask(ids.incrementAndGet(), plugin);
        tasks.put(handle.getTaskId(), handle);
        handle.task = (sync ? main : async).schedule(() -> {
            try {
                task.run();
            } finally {
                if (period <= 0) {
                    tasks.remove(handle.getTaskId());
                }
            }
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return handle;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().removeIf(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
                return true;
            }
            return false;
        });
    }

    /** Waits (up to the given millis) until no one-shot task is waiting or running. */
    public void awaitIdle(long millis) throws InterruptedException {
        main.await(millis);
        async.await(millis);
    }
}
