/* Part of the stand-in hosts: their schedulers' thread pools, and waiting until they have run what was handed to them. */
package com.prisarel.stubs;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** A pool of daemon threads that knows how many one-shot tasks are still to run. */
public final class Idle {
    private final ScheduledThreadPoolExecutor executor;
    private final AtomicInteger pending = new AtomicInteger();

    public Idle(int threads, String name) {
        executor = new ScheduledThreadPoolExecutor(threads, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    /** A scheduled task; a one-shot task cancelled before it starts no longer counts as pending. */
    public final class Task {
        private final AtomicBoolean claimed = new AtomicBoolean();
        private final boolean periodic;
        private ScheduledFuture<?> future;

        private Task(boolean periodic) {
            this.periodic = periodic;
        }

        public void cancel() {
            if (future.cancel(false) && !periodic && claimed.compareAndSet(false, true)) {
                pending.decrementAndGet();
            }
        }

        public boolean isCancelled() {
            return future.isCancelled();
        }
    }

    public Task schedule(Runnable runnable, long delay, long period, TimeUnit unit) {
        Task task = new Task(period > 0);
        if (period > 0) {
            task.future = executor.scheduleAtFixedRate(runnable, delay, period, unit);
        } else {
            pending.incrementAndGet();
            task.future = executor.schedule(() -> {
                if (task.claimed.compareAndSet(false, true)) {
                    try {
                        runnable.run();
                    } finally {
                        pending.decrementAndGet();
                    }
                }
            }, delay, unit);
        }
        return task;
    }

    /** Waits, at most millis, until every one-shot task handed over has run or was cancelled. */
    public void await(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (pending.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }
}
