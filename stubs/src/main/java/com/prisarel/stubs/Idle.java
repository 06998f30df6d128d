/* Part of the stand-in hosts: their schedulers' thread pools, and waiting until they have run what was handed to them. */
package com.prisarel.stubs;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class Idle {
    private Idle() {
    }

    public static ScheduledThreadPoolExecutor executor(int threads, String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(threads, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /** Waits, at most millis, until no one-shot task is queued or any task is running. */
    public static void await(ScheduledThreadPoolExecutor executor, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (executor.getActiveCount() > 0
                || executor.getQueue().stream().anyMatch(task -> !((RunnableScheduledFuture<?>) task).isPeriodic()))) {
            Thread.sleep(5);
        }
    }
}
