/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** The stand-in server calls every event on the caller's thread. */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
