/*
 * Exposes a schedulable task's state and body, and lets callers run it directly.
 */
package com.prisarel.report;

public interface TaskHandle extends ObjectWrapper {

    boolean isCancelled();

    int getPriority();

    boolean isScheduled();

    Runnable getRunnable();

    void execute();

}
