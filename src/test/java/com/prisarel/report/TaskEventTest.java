package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.prisarel.report.ncore.bukkit.events.BukkitReportEvent;
import com.prisarel.report.ncore.bungee.events.BungeeReportEvent;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.event.EventHandler;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.junit.jupiter.api.Test;

/**
 * Job 15: tasks through the loader's TaskRunner on the Bukkit scheduler, and both hosts' events.
 */
class TaskEventTest {

    static class BukkitReport extends BukkitReportEvent implements Cancellable {
        boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    public static class BungeeReport extends BungeeReportEvent implements net.md_5.bungee.api.plugin.Cancellable {
        final String reason;
        boolean cancelled;

        BungeeReport(String reason) {
            this.reason = reason;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    public static class SpamFilter implements net.md_5.bungee.api.plugin.Listener {
        @EventHandler
        public void on(BungeeReport event) {
            event.setCancelled(event.reason.equals("spam"));
        }
    }

    @Test
    void tasksRunNowLaterAndRepeatedly() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch now = new CountDownLatch(1);
        plugin.runTask(false, () -> {
            thread.set(Thread.currentThread().getName());
            now.countDown();
        });
        assertTrue(now.await(2, TimeUnit.SECONDS));
        assertEquals("Server thread", thread.get());
        CountDownLatch async = new CountDownLatch(1);
        plugin.runTask(true, () -> {
            thread.set(Thread.currentThread().getName());
            async.countDown();
        });
        assertTrue(async.await(2, TimeUnit.SECONDS));
        assertNotEquals("Server thread", thread.get());

        long start = System.nanoTime();
        CountDownLatch later = new CountDownLatch(1);
        plugin.runTaskLaterMillis(true, later::countDown, 200);
        assertTrue(later.await(2, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        TaskHandle timer = plugin.runTaskTimerMillis(true, handle -> {
            runs.incrementAndGet();
            three.countDown();
        }, 0, 50);
        assertTrue(three.await(2, TimeUnit.SECONDS));
        assertTrue(timer.isScheduled());
        timer.<BukkitTask>original().cancel();
        assertTrue(timer.isCancelled());
        int stopped = runs.get();
        Thread.sleep(200);
        assertTrue(runs.get() <= stopped + 1);
    }

    @Test
    void proxyTasksRunOnTheProxyScheduler() throws Exception {
        PluginDescription description = new PluginDescription();
        description.setName("Owner");
        Plugin owner = new Plugin(Servers.PROXY, description) {
        };
        // BungeeLoader is built only by the proxy's own class loader; TaskRunner needs of it the
        // host kind and the proxy plug-in, which this bridge answers.
        PluginBridge<?> bridge = (PluginBridge<?>) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PluginBridge.class}, (proxy, method, args) -> method.getName().equals("getSoftware")
                        ? ServerSoftware.BUNGEE : ((Class<?>) args[0]).cast(owner));
        CountDownLatch later = new CountDownLatch(1);
        new TaskRunner(later::countDown).startLater(bridge, 100, TimeUnit.MILLISECONDS);
        assertTrue(later.await(2, TimeUnit.SECONDS));
        CountDownLatch repeated = new CountDownLatch(3);
        new TaskRunner(handle -> repeated.countDown()).startTimer(bridge, 0, 20, TimeUnit.MILLISECONDS);
        assertTrue(repeated.await(2, TimeUnit.SECONDS));
        assertEquals(1, Servers.PROXY.getScheduler().cancel(owner));
    }

    @Test
    void bukkitEventsReportWhetherAHandlerCancelled() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        assertTrue(new BukkitReport().callEvt());
        Servers.BUKKIT.getPluginManager().registerEvents(new Listener() {
            @org.bukkit.event.EventHandler
            public void on(BukkitReport event) {
                event.setCancelled(true);
            }
        }, plugin);
        assertFalse(new BukkitReport().callEvt());
    }

    @Test
    void bungeeEventsReportWhetherAHandlerCancelled() {
        PluginDescription description = new PluginDescription();
        description.setName("Listener");
        Plugin owner = new Plugin(Servers.PROXY, description) {
        };
        Servers.PROXY.getPluginManager().registerListener(owner, new SpamFilter());
        assertTrue(new BungeeReport("cheating").callEvt());
        assertFalse(new BungeeReport("spam").callEvt());
    }
}
