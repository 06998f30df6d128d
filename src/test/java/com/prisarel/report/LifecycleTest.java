package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Job 1 on the stand-in Bukkit server, in this JVM: the loader built as the server builds it.
 */
class LifecycleTest {

    @Test
    void descriptionCheckShutsThePluginDownAtEnable() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        plugin.setEnabled(true);
        plugin.onEnable();
        // The expected name is the loader's hidden table slot 0, so the check always finds a mismatch.
        assertFalse(plugin.isEnabled());

        assertNull(plugin.getManagement());
    }

    @Test
    void behindTheCheckTheSettingsFileIsWrittenAndRead() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        ReportPlugin report = plugin.getAbstractCore();
        report.initReports();
        // Its resource's name is a hidden string that names no shipped resource: the file is made
        // empty and every setting keeps its default (a delay of 5 minutes, no reasons, no others).
        File[] files = plugin.getDataFolder().listFiles(File::isFile);
        assertTrue(files != null && files.length >= 1);
        assertEquals(5, ReportPlugin.getCount());
        assertTrue(ReportPlugin.getEntries().isEmpty());
        assertFalse(ReportPlugin.isReady());
    }

    @Test
    void commandsStopAtTheirHiddenAliases() {
        // Both commands add an alias from their hidden tables (slot 1), which stays null.
        assertThrows(NullPointerException.class, ReportCommand::new);
        assertThrows(NullPointerException.class, PlayerHeadMenu::new);
    }
}
