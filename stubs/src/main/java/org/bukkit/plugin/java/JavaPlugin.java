/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's main class. The loader sets server, description and data folder before it builds
 * the instance (as a server's plug-in class loader does), so constructors may use them.
 */
public abstract class JavaPlugin implements Plugin {
    private static final ThreadLocal<Object[]> LOADING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
        Object[] loading = LOADING.get();
        if (loading == null) {
            throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        }
        server = (Server) loading[0];
        description = (PluginDescriptionFile) loading[1];
        dataFolder = (File) loading[2];
        logger = Logger.getLogger(description.getName());
    }

    /** The loader's part: builds the main class with what the server gives it. */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description, File dataFolder) throws ReflectiveOperationException {
        LOADING.set(new Object[] {server, description, dataFolder});
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
