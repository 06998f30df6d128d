package com.prisarel.report;

import java.util.Map;

/**
 * Values by key.
 */
public abstract class AbstractCache<T> {

    public abstract Map<String, T> getEntries();

    public abstract T get(String key);

    public abstract boolean containsKey(String key);

    public abstract void put(String key, T value);

    public abstract void remove(String key);

    public abstract void clear();
}
