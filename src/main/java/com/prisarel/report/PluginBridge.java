/*
 * Wraps a host plugin behind one interface: the underlying platform object, its folders, logger,
 * version, config and shared services, plus registration of listeners and commands and scheduling
 * of tasks. Implementations supply the abstract methods, and the default methods are built only on
 * those. The two casting helpers apply Class.cast to original() or getAbstractCore(). The Millis
 * scheduling variants forward to runTaskLater or runTaskTimer with TimeUnit.MILLISECONDS.
 */
package com.prisarel.report;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

public interface PluginBridge<Plugin> {
    /**
     * Returns the wrapped platform object that the rest of this interface describes.
     */
    Plugin original();

    /**
     * Class.cast returns null for a null original and throws ClassCastException when the object is
     * not of the requested type.
     */
    default <T> T getOriginalAs(Class<? extends T> aClazz) {
        return aClazz.cast(original());
    }

    PluginContext getNplugin();

    boolean isEnabled();

    void shutdownPlugin();

    String getName();

    ServerSoftware getSoftware();

    File getDataFolder();

    File getCoreFolder();

    Logger getLogger();

    String getVersion();

    ReportService getSharedServer();

    ReportDatabaseLoader getManagement();

    void sendMessage(String message);

    PluginConfig getNConfig();

    DependencyManager getDependencyManager();

    /**
     * One listener is required and more may follow, so a call cannot pass none.
     */
    void registerListeners(Sink listener, Sink... plusListeners);

    /**
     * As with listeners, at least one command holder must be passed.
     */
    void registerCommands(PluginHolder<?> command, PluginHolder<?>... commands);

    PluginLoader getPluginLoader();

    <T> T getAbstractCore();

    /**
     * Same cast rule as getOriginalAs, applied to the result of getAbstractCore.
     */
    default <T> T getAbstractCoreAs(Class<T> aClazz) {
        return aClazz.cast(getAbstractCore());
    }

    /**
     * The Consumer form is handed a TaskHandle when it runs; the Runnable form is not.
     */
    TaskHandle runTask(boolean async, Consumer<TaskHandle> task);

    TaskHandle runTask(boolean async, Runnable task);

    /**
     * Forwards in milliseconds, so a value of 1500 becomes a delay of 1500 ms.
     */
    default TaskHandle runTaskLaterMillis(boolean async, Consumer<TaskHandle> task, long millis) {
        return runTaskLater(async, task, millis, TimeUnit.MILLISECONDS);
    }

    default TaskHandle runTaskLaterMillis(boolean async, Runnable task, long millis) {
        return runTaskLater(async, task, millis, TimeUnit.MILLISECONDS);
    }

    TaskHandle runTaskLater(boolean async, Consumer<TaskHandle> task, long delay, TimeUnit unit);

    TaskHandle runTaskLater(boolean async, Runnable task, long delay, TimeUnit unit);

    /**
     * Both the first delay and the period are read as milliseconds; for example, 0 and 1000
     * forward as delay 0 and period 1000.
     */
    default TaskHandle runTaskTimerMillis(boolean async, Consumer<TaskHandle> task, long millis, long period) {
        return runTaskTimer(async, task, millis, period, TimeUnit.MILLISECONDS);
    }

    default TaskHandle runTaskTimerMillis(boolean async, Runnable task, long millis, long period) {
        return runTaskTimer(async, task, millis, period, TimeUnit.MILLISECONDS);
    }

    TaskHandle runTaskTimer(boolean async, Consumer<TaskHandle> task, long delay, long period, TimeUnit unit);

    TaskHandle runTaskTimer(boolean async, Runnable task, long delay, long period, TimeUnit unit);
}
