/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: its online players, console, plugin manager, messenger and scheduler. */
public class Server {
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PrintStream out;
    private final ConsoleCommandSender console;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Logger logger = Logger.getLogger("Server");

    public Server(PrintStream out) {
        this.out = out;
        this.console = new ConsoleCommandSender(out);
    }

    public PrintStream getOut() {
        return out;
    }

    public Player addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
        return player;
    }

    public void removePlayer(String name) {
        players.remove(name.toLowerCase());
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Runs a typed command line (no slash) for the sender; unknown commands are answered as a server does. */
    public boolean dispatchCommand(org.bukkit.command.CommandSender sender, String commandLine) {
        if (!pluginManager.getCommandMap().dispatch(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return true;
    }

    /** Disables and enables every plug-in again. */
    public void reload() {
        for (org.bukkit.plugin.Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
            plugin.onEnable();
        }
    }
}
