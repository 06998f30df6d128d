/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Which plug-in registered which channel, each way. */
public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    private static String key(Plugin plugin, String channel) {
        return System.identityHashCode(plugin) + "|" + channel;
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(key(plugin, channel));
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(key(plugin, channel));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(key(plugin, channel));
    }

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.containsKey(key(plugin, channel));
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(key(plugin, channel), listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.remove(key(plugin, channel));
    }
}
