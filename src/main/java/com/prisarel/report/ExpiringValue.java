package com.prisarel.report;

import java.util.concurrent.TimeUnit;

/**
 * A cached value with its timeout (0 or less never expires), creation and last access times.
 */
public class ExpiringValue<T> {
    private final T value;
    private final ChannelType type;
    private final long timeout;
    private final TimeUnit timeUnit;
    final long creationTime = System.currentTimeMillis();
    private long lastAccess = creationTime;

    public ExpiringValue(T value, ChannelType type, long timeout, TimeUnit timeUnit) {
        this.value = value;
        this.type = type;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    public T getValue() {
        return value;
    }

    public ChannelType getType() {
        return type;
    }

    static long getTimeout(ExpiringValue<?> value) {
        return value.timeout;
    }

    static TimeUnit getTimeUnit(ExpiringValue<?> value) {
        return value.timeUnit;
    }

    /**
     * 1 expires by creation time only, 2 by last access only, anything else by both.
     */
    static int getExpireMode(ExpiringValue<?> value) {
        return value.type.ordinal();
    }

    static long getLastAccess(ExpiringValue<?> value) {
        return value.lastAccess;
    }

    static void setLastAccess(ExpiringValue<?> value, long lastAccess) {
        value.lastAccess = lastAccess;
    }
}
