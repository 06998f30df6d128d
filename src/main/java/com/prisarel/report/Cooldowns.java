package com.prisarel.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-sender cooldowns of commands and tab completions.
 */
public final class Cooldowns {

    private static final Map<String, Long> lastUse = new ConcurrentHashMap<>();

    private Cooldowns() {
    }

    /**
     * True, and the time is noted, when the sender has not used key within the last seconds.
     */
    public static boolean checkCooldown(String name, String key, double seconds) {
        String entry = key + name.toLowerCase();
        long now = System.currentTimeMillis();
        Long last = lastUse.get(entry);
        if (last != null && now - last < seconds * 1000) {
            return false;
        }
        lastUse.put(entry, now);
        return true;
    }
}
