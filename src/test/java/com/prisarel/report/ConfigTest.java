package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings files jobs 1 and 11 read and write: ReportFile over each host's YAML adapter.
 */
class ConfigTest {

    @BeforeAll
    static void load() throws Exception {
        Servers.plugin();
    }

    @Test
    void valuesAreSavedAndReadBackWithDefaults(@TempDir File dir) throws Exception {
        ReportFile file = new ReportFile("reports.yml", dir);
        assertFalse(file.exists());
        file.set("delay", 3);
        file.set("reasons", Arrays.asList("Spam", "Hack"));
        file.set("others", true);
        file.set("players.bob", 2);
        file.set("players.eve", 1);
        file.set("expiry", 1_700_000_000_000L);
        file.setContents("Report settings");
        assertTrue(file.save());

        ReportFile read = new ReportFile(new File(dir, "reports.yml"));
        assertEquals(3, read.getInt("delay", 5));
        assertEquals(5, read.getInt("missing", 5));
        assertEquals(Arrays.asList("Spam", "Hack"), read.getStringList("reasons"));
        assertTrue(read.getBoolean("others"));
        assertFalse(read.getBoolean("delay"));
        assertEquals(Long.valueOf(1_700_000_000_000L), read.getLong("expiry"));
        assertNull(read.getLong("missing"));
        assertEquals("fallback", read.getString("missing", "fallback"));
        assertEquals(new HashSet<>(Arrays.asList("bob", "eve")), read.getStringSet("players"));
        assertTrue(read.getStringSet("delay").isEmpty());
        assertTrue(new String(Files.readAllBytes(read.getFile().toPath())).startsWith("# Report settings"));
        assertTrue(read.delete());
        assertEquals(Collections.emptyList(), read.getStringList("reasons"));
    }

    @Test
    void proxyFilesReadAndWriteTheSameWay(@TempDir File dir) throws Exception {
        YamlConfigAdapter adapter = new YamlConfigAdapter(null);
        File file = new File(dir, "reports.yml");
        Files.write(file.toPath(), "delay: 3\nreasons: [Spam, Hack]\nplayers: {bob: 2}\n".getBytes());
        Object config = adapter.readFile(file);
        assertTrue(adapter.hasKey(config, "delay"));
        assertEquals(3, adapter.getValue(config, "delay"));
        assertEquals(Arrays.asList("Spam", "Hack"), adapter.getStringList(config, "reasons", null));
        assertEquals(Collections.singleton("bob"), adapter.getKeys(config, "players"));
        assertTrue(adapter.getKeys(config, "delay").isEmpty());
        adapter.setValue(config, "players.eve", 1);
        adapter.saveFile(config, file);
        assertEquals(1, adapter.getValue(adapter.readFile(file), "players.eve"));
    }
}
