package com.prisarel.report;

/**
 * The owner of a cache, which decides when an entry has expired.
 */
public interface CacheCommand {
    boolean isExpired(String key, Object value);
}
