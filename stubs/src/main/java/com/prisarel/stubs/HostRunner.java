/*
 * The host runner of the stand-ins: the host's part and no more. Run it in a server folder
 * (one that holds or will hold plugins/):
 *   java -jar host.jar bukkit|bungee path/to/plugin.jar
 * It copies the jar into plugins/, loads it as the host does (plugin.yml or bungee.yml, main
 * class, onLoad, onEnable), then reads lines from standard input:
 *   join NAME[@SERVER] [PERMISSION...]   a player joins (SERVER is the proxy's back-end server)
 *   chat NAME TEXT                      the player types TEXT (a command when it starts with /)
 *   tab NAME TEXT                       the player asks to complete TEXT (starts with /)
 *   click NAME SLOT left|right          the player clicks a slot of the open inventory
 *   console COMMAND                     the console types COMMAND
 *   leave NAME                          the player leaves
 *   stop                                onDisable, then exit
 * and prints what each player and the console receive.
 */
package com.prisarel.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class HostRunner {
    private static final PrintStream OUT = System.out;

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !(args[0].equals("bukkit") || args[0].equals("bungee"))) {
            System.err.println("usage: java -jar host.jar bukkit|bungee plugin.jar   (run in the server folder)");
            System.exit(2);
        }
        logToOut();
        File plugins = new File("plugins");
        plugins.mkdirs();
        File jar = new File(args[1]);
        File installed = new File(plugins, jar.getName());
        if (!installed.getCanonicalFile().equals(jar.getCanonicalFile())) {
            Files.copy(jar.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (args[0].equals("bukkit")) {
            runBukkit(installed, in);
        } else {
            runBungee(in);
        }
        OUT.flush();
        System.exit(0);
    }

    private static void logToOut() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                OUT.println("[log " + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record) + thrown);
            }

            @Override
            public void flush() {
                OUT.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    private static void runBukkit(File jarFile, BufferedReader in) throws Exception {
        Server server = new Server(OUT);
        Bukkit.setServer(server);
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(jarFile)) {
            description = new PluginDescriptionFile(jar.getInputStream(jar.getEntry("plugin.yml")));
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, HostRunner.class.getClassLoader());
        Class<? extends JavaPlugin> main = loader.loadClass(description.getMain()).asSubclass(JavaPlugin.class);
        JavaPlugin plugin = JavaPlugin.create(main, server, description, new File("plugins", description.getName()));
        server.getPluginManager().addPlugin(plugin);
        OUT.println("[server] loading " + description.getName() + " " + description.getVersion());
        plugin.onLoad();
        OUT.println("[server] enabling " + description.getName());
        plugin.setEnabled(true);
        plugin.onEnable();
        server.getScheduler().awaitIdle(2000);
        for (String line; (line = in.readLine()) != null; ) {
            OUT.println("> " + line);
            String[] words = line.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            Player player = words.length > 1 ? server.getPlayer(words[1].split("@")[0]) : null;
            if (player == null && (words[0].equals("chat") || words[0].equals("tab") || words[0].equals("click"))) {
                OUT.println("[server] no player " + (words.length > 1 ? words[1] : ""));
                continue;
            }
            switch (words[0]) {
                case "join":
                    String[] rest = line.trim().split(" ");
                    server.addPlayer(new Player(server, words[1], "127.0.0.1", Arrays.copyOfRange(rest, 2, rest.length)));
                    break;
                case "chat":
                    player.chat(words[2]);
                    break;
                case "tab":
                    List<String> completions = server.getPluginManager().getCommandMap().tabComplete(player, words[2].substring(1));
                    player.receive("(tab) " + completions);
                    break;
                case "click":
                    String[] slotAndButton = words[2].split(" ");
                    InventoryView view = player.getOpenInventory();
                    if (view == null) {
                        OUT.println("[server] " + words[1] + " has no inventory open");
                        break;
                    }
                    int slot = Integer.parseInt(slotAndButton[0]);
                    InventoryClickEvent event = new InventoryClickEvent(view, slot, slotAndButton[1].equals("right") ? ClickType.RIGHT : ClickType.LEFT);
                    server.getPluginManager().callEvent(event);
                    if (!event.isCancelled() && view.getTopInventory().getItem(slot) != null) {
                        view.getTopInventory().setItem(slot, null);
                        player.receive("(took the item of slot " + slot + ")");
                    }
                    break;
                case "console":
                    server.dispatchCommand(server.getConsoleSender(), line.trim().substring(8));
                    break;
                case "leave":
                    server.removePlayer(words[1]);
                    break;
                case "stop":
                    server.getPluginManager().disablePlugin(plugin);
                    OUT.println("[server] stopped");
                    return;
                default:
                    OUT.println("[server] unknown line");
            }
            server.getScheduler().awaitIdle(2000);
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    private static void runBungee(BufferedReader in) throws Exception {
        BungeeCord proxy = new BungeeCord(OUT);
        ProxyServer.setInstance(proxy);
        PluginManager manager = new PluginManager(proxy);
        proxy.setPluginManager(manager);
        manager.detectPlugins(proxy.getPluginsFolder());
        manager.loadPlugins();
        manager.enablePlugins();
        proxy.awaitIdle(2000);
        for (String line; proxy.isRunning() && (line = in.readLine()) != null; ) {
            OUT.println("> " + line);
            String[] words = line.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            ProxiedPlayer player = words.length > 1 ? proxy.getPlayer(words[1].split("@")[0]) : null;
            if (player == null && (words[0].equals("chat") || words[0].equals("tab"))) {
                OUT.println("[proxy] no player " + (words.length > 1 ? words[1] : ""));
                continue;
            }
            switch (words[0]) {
                case "join":
                    String[] rest = line.trim().split(" ");
                    String[] nameAndServer = (words[1] + "@lobby").split("@");
                    proxy.addPlayer(nameAndServer[0], nameAndServer[1], Arrays.copyOfRange(rest, 2, rest.length));
                    break;
                case "chat":
                    if (!words[2].startsWith("/") || !manager.dispatchCommand(player, words[2].substring(1))) {
                        player.chat(words[2]);
                    }
                    break;
                case "tab":
                    List<String> completions = new ArrayList<>();
                    manager.dispatchCommand(player, words[2].substring(1), completions);
                    player.sendMessage("(tab) " + completions);
                    break;
                case "console":
                    if (!manager.dispatchCommand(proxy.getConsole(), line.trim().substring(8))) {
                        OUT.println("[console] Command not found");
                    }
                    break;
                case "leave":
                    proxy.removePlayer(words[1]);
                    break;
                case "stop":
                    proxy.stop();
                    break;
                default:
                    OUT.println("[proxy] unknown line");
            }
            proxy.awaitIdle(2000);
        }
        for (Plugin plugin : manager.getPlugins()) {
            plugin.onDisable();
        }
        OUT.println("[proxy] stopped");
    }
}
