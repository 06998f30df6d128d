package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 6: each host loads the jar through its description file and the description check
 * runs at enable. The expected name comes from the loader's hidden table, which this build does not
 * carry, so the check finds a mismatch and the plug-in is shut down before it registers anything.
 */
class StartHostTest {

    @Test
    void bukkitServerLoadsThenShutsThePluginDown() throws Exception {
        String out = Host.run("bukkit", "start-bukkit", "join Alice", "chat Alice /report Bob", "stop");
        assertTrue(out.contains("[server] loading Report 1.0"), out);
        assertTrue(out.contains("[server] enabling Report"), out);
        assertTrue(out.contains("[Alice] Unknown command."), out);
        assertTrue(out.contains("[server] stopped"), out);
    }

    @Test
    void proxyLoadsThenUnloadsThePlugin() throws Exception {
        String out = Host.run("bungee", "start-bungee", "join Alice", "chat Alice /report Bob", "stop");
        assertTrue(out.contains("Loaded plugin Report version 1.0"), out);
        assertTrue(out.contains("[Alice] (says on lobby) /report Bob"), out);
        assertFalse(out.contains("Exception"), out);
        assertTrue(out.contains("[proxy] stopped"), out);
    }
}
