/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugins, listeners and, in a private field as on a server, the command map. */
public class PluginManager {
    private final Server server;
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getDescription().getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Disables an enabled plug-in: onDisable, and its listeners dropped. It stays loaded. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
            plugin.onDisable();
            synchronized (handlers) {
                handlers.removeIf(handler -> handler[2] == plugin);
            }
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                synchronized (handlers) {
                    handlers.add(new Object[] {listener, method, plugin});
                }
            }
        }
    }

    public void callEvent(Event event) {
        List<Object[]> current;
        synchronized (handlers) {
            current = new ArrayList<>(handlers);
        }
        for (Object[] handler : current) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    server.getLogger().severe("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }
}
