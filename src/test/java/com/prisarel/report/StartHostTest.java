package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 to 8 as users meet them: the built jar in each stand-in host, two players and the
 * console. The description check runs at enable and compares the plug-in's name with the loader's
 * hidden table slot 0, which this build does not carry: it finds a mismatch and the plug-in shuts
 * itself down before it writes its settings or registers a command or listener.
 */
class StartHostTest {

    private static final String[] SESSION = {
        "join Alice report.staff report.menu",
        "join Bob",
        "chat Alice /report",
        "chat Alice /report Nobody",
        "chat Alice /report Alice",
        "chat Bob /report Alice Spam",
        "tab Bob /report A",
        "chat Bob /reports",
        "console report Bob",
        "stop",
    };

    private static long count(String out, String text) {
        return (out.length() - out.replace(text, "").length()) / text.length();
    }

    @Test
    void bukkitServerAnswersAsIfThePluginWereNotThere() throws Exception {
        String out = Host.run("bukkit", "session-bukkit", SESSION);
        assertTrue(out.contains("[server] loading Report 1.0"), out);
        assertEquals(6, count(out, "Unknown command."), out);
        assertTrue(out.contains("[Bob] (tab) null"), out);
        assertTrue(out.contains("[server] stopped"), out);
        assertFalse(new File(Host.ROOT, "target/hosts/session-bukkit/plugins/Report").exists());
    }

    @Test
    void proxyPassesTheCommandsOnToTheServers() throws Exception {
        String out = Host.run("bungee", "session-bungee", SESSION);
        assertTrue(out.contains("Loaded plugin Report version 1.0"), out);
        assertEquals(5, count(out, "(says on lobby) /report"), out);
        assertTrue(out.contains("[Bob] (tab) []"), out);
        assertTrue(out.contains("[console] Command not found"), out);
        assertTrue(out.contains("[proxy] stopped"), out);
        assertFalse(new File(Host.ROOT, "target/hosts/session-bungee/plugins/Report").exists());
    }
}
