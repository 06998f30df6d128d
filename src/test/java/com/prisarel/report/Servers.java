package com.prisarel.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import com.prisarel.report.bukkit.nReportBukkit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One stand-in Bukkit server and one stand-in proxy for the tests of this JVM (both hosts keep
 * their server in a static field), and the plug-in built on the server as its loader builds it.
 */
final class Servers {
    static final Server BUKKIT = new Server(System.out);
    /** What the proxy's players and console received. */
    static final ByteArrayOutputStream PROXY_OUT = new ByteArrayOutputStream();
    static final BungeeCord PROXY = new BungeeCord(new PrintStream(PROXY_OUT, true));
    private static BukkitLoader plugin;

    static {
        Bukkit.setServer(BUKKIT);
        ProxyServer.setInstance(PROXY);
        PROXY.setPluginManager(new PluginManager(PROXY));
    }

    private Servers() {
    }

    /** The plug-in, loaded (constructor and onLoad) but not enabled. */
    static synchronized BukkitLoader plugin() throws ReflectiveOperationException {
        if (plugin == null) {
            PluginDescriptionFile description = new PluginDescriptionFile(Servers.class.getResourceAsStream("/plugin.yml"));
            plugin = (BukkitLoader) JavaPlugin.create(nReportBukkit.class, BUKKIT, description, new File("plugins", description.getName()));
            BUKKIT.getPluginManager().addPlugin(plugin);
            plugin.onLoad();
        }
        return plugin;
    }

    static Player join(String name, String... permissions) {
        return BUKKIT.addPlayer(new Player(BUKKIT, name, "127.0.0.1", permissions));
    }
}
