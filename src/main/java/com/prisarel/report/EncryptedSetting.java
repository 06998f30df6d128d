package com.prisarel.report;

/**
 * A named store of values over a cache backend. Entries that its owner finds expired are dropped
 * when read.
 */
public abstract class EncryptedSetting implements CacheCommand {
    private final String password;

    protected EncryptedSetting(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public abstract AbstractCache<?> getBackend();

    @Override
    public boolean isExpired(String key, Object value) {
        return false;
    }

    @SuppressWarnings("unchecked")
    protected void forceSend(String key, Object value) {
        ((AbstractCache<Object>) getBackend()).put(key, value);
    }

    protected void sendUnlessPresent(String key, Object value, boolean forceUpdate) {
        if (forceUpdate || !getBackend().containsKey(key)) {
            forceSend(key, value);
        }
    }

    /**
     * The stored value, or null when absent or expired.
     */
    public Object get(String key) {
        Object value = getBackend().get(key);
        if (value != null && isExpired(key, value)) {
            getBackend().remove(key);
            return null;
        }
        return value;
    }
}
