package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules jobs 2 to 4 rest on, through the Bukkit registrar (CommandRegistrar) and PluginHolder's
 * wrappers, with a command of the test's own: the report and menu commands cannot be built (their
 * aliases are hidden), and registration in the command map stops at the plugin manager's field
 * name, a hidden string.
 */
class CommandRulesTest {

    static final class Probe extends PluginHolder<Object> {
        final List<String> ran = new CopyOnWriteArrayList<>();

        Probe() {
            super("probe");
        }

        @Override
        protected void handleCommand(ReportSender sender, String label, String[] args) {
            ran.add(sender.getName() + ":" + String.join(" ", args));
        }

        @Override
        protected List<String> executeCommand(ReportSender sender, String label, String[] args) {
            return CipherUtil.filterByPrefix(Arrays.asList("Alice", "Bob", "bea"), args);
        }
    }

    static BukkitLoader plugin;

    @BeforeAll
    static void load() throws Exception {
        plugin = Servers.plugin();
    }

    private static Probe probe() {
        Probe probe = new Probe();
        probe.setTarget(plugin);
        return probe;
    }

    private static void run(Probe probe, Object sender, String... args) throws InterruptedException {
        CommandRegistrar registrar = new CommandRegistrar(probe);
        registrar.onCommand(sender instanceof Player ? (Player) sender : Servers.BUKKIT.getConsoleSender(), null, "probe", args);
        Servers.BUKKIT.getScheduler().awaitIdle(2000);
    }

    @Test
    void registrationInTheCommandMapStops() {
        probe();
        assertNull(Servers.BUKKIT.getPluginManager().getCommandMap().getCommand("probe"));
    }

    @Test
    void playersAndConsoleReachTheCommandOnceWithinTheCooldown() throws Exception {
        Probe probe = probe();
        Player carol = Servers.join("Carol");
        run(probe, carol, "Bob", "spam");
        run(probe, carol, "Bob", "again");
        run(probe, null, "Bob");
        assertEquals(Arrays.asList("Carol:Bob spam", "CONSOLE:Bob"), probe.ran);
    }

    @Test
    void permissionGatesTheCommand() throws Exception {
        Probe probe = probe();
        probe.addPermission("report.menu");
        run(probe, Servers.join("Dave"), "x");
        run(probe, Servers.join("Erin", "report.menu"), "y");
        assertEquals(Collections.singletonList("Erin:y"), probe.ran);
        // The deny message goes through EncodedStringDecoder, whose pattern is a hidden string.
        probe.setDenyMessage("denied");
        assertThrows(LinkageError.class, () -> run(probe, Servers.join("Fay"), "z"));
    }

    @Test
    void tabCompletionGivesTheNamesStartingWithTheLastWord() {
        CommandRegistrar registrar = new CommandRegistrar(probe());
        assertEquals(Arrays.asList("Bob", "bea"), registrar.onTabComplete(Servers.join("Gus"), null, "probe", new String[] {"B"}));
        assertEquals(Arrays.asList("Alice", "Bob", "bea"), registrar.onTabComplete(Servers.join("Hal"), null, "probe", new String[] {"x", ""}));
        assertEquals(Collections.emptyList(), CipherUtil.filterByPrefix(Arrays.asList("Alice"), new String[] {"z"}));
        assertThrows(NullPointerException.class, () -> CipherUtil.filterByPrefix(null, new String[0]));
    }

    @Test
    void reportStorageStopsAtItsHiddenFolderName() {
        assertThrows(NullPointerException.class, () -> new ReportStorage(plugin.getDataFolder(), "Bob"));
    }
}
