package com.prisarel.report;

import java.util.List;

/**
 * Typed reads of a settings file; a missing or mistyped value gives the default.
 */
public abstract class PluginConfig {

    protected abstract boolean hasValue(String key);

    public abstract <T> T getRaw(String key);

    public abstract List<?> getList(String key);

    public abstract List<?> getList(String key, List<?> defVal);

    public abstract List<String> getStringList(String key);

    public abstract List<String> getStringList(String key, List<String> defVal);

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        Object value = hasValue(key) ? getRaw(key) : null;
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String key) {
        Object value = hasValue(key) ? getRaw(key) : null;
        return value instanceof Boolean && (Boolean) value;
    }

    public String getString(String key, String def) {
        Object value = hasValue(key) ? getRaw(key) : null;
        return value == null ? def : String.valueOf(value);
    }

    /**
     * Null when the key holds no number.
     */
    public Long getLong(String key) {
        Object value = hasValue(key) ? getRaw(key) : null;
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
