package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Job 20: caches, filters and typed values.
 */
class CacheTest {

    @Test
    void entriesExpireByCreationOrByLastAccess() throws Exception {
        ExpiringCache cache = new ExpiringCache("session:Bob");
        cache.put("created", "x", ChannelType.CREATION_TIME, 150, TimeUnit.MILLISECONDS);
        cache.put("accessed", "y", ChannelType.LAST_ACCESS_TIME, 150, TimeUnit.MILLISECONDS);
        cache.put("forever", "z", 0, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 4; i++) {
            Thread.sleep(60);
            assertNotNull(cache.get("accessed"));
        }
        assertNull(cache.get("created"));
        assertEquals("y", ((ExpiringValue<?>) cache.get("accessed")).getValue());
        Thread.sleep(200);
        assertNull(cache.get("accessed"));
        assertNotNull(cache.get("forever"));
        assertFalse(cache.getBackend().containsKey("created"));
    }

    @Test
    void presentEntriesAreKeptUnlessForced() {
        ExpiringCache cache = new ExpiringCache("session:Cid");
        cache.put("k", "first", 1, TimeUnit.MINUTES, false);
        cache.put("k", "second", 1, TimeUnit.MINUTES, false);
        assertEquals("first", ((ExpiringValue<?>) cache.get("k")).getValue());
        cache.put("k", "third", 1, TimeUnit.MINUTES, true);
        assertEquals("third", ((ExpiringValue<?>) cache.get("k")).getValue());
    }

    @Test
    void mapCacheStoresByKey() {
        ConcurrentMapCache cache = new ConcurrentMapCache(null, new ConcurrentHashMap<>());
        cache.put("a", 1);
        assertTrue(cache.containsKey("a"));
        assertEquals(1, cache.get("a"));
        cache.remove("a");
        assertFalse(cache.containsKey("a"));
        cache.put("b", 2);
        cache.clear();
        assertTrue(cache.getEntries().isEmpty());
        assertThrows(NullPointerException.class, () -> cache.put(null, 3));
    }

    @Test
    void keywordsMatchAnywhereIgnoringCase() {
        KeywordFilter filter = new KeywordFilter(new HashSet<>(Collections.singleton("Hack")), "fly");
        assertTrue(filter.filter("he uses a HACKED client"));
        assertTrue(filter.filter("FLYING"));
        assertFalse(filter.filter("spam"));
        assertTrue(filter.addKeywords("spam").filter("Spam!"));
    }

    @Test
    void typedValuesGoThroughTheConverter() {
        TypedValue reasons = new TypedValue() {
            @Override
            public Object getValue() {
                return Arrays.asList("Spam", "Hack");
            }

            @Override
            public String[] getKeys() {
                return new String[] {"reasons"};
            }
        };
        assertEquals(Arrays.asList("Spam", "Hack"), reasons.asStringList());
        ValueConverter previous = ValueConverter.converter;
        try {
            ValueConverter.converter = new ValueConverter() {
                @Override
                public List<String> convertStrings(String key, List<String> value) {
                    return key.equals("reasons") ? Collections.singletonList(String.join("|", value)) : value;
                }
            };
            assertEquals(Collections.singletonList("Spam|Hack"), reasons.asStringList());
        } finally {
            ValueConverter.converter = previous;
        }
        assertThrows(ClassCastException.class, reasons::asString);
    }
}
