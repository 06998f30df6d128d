/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.reflection.packets;

/** Looks up the server's packet classes; the stand-in server needs none. */
public final class TablistAPI {
    private TablistAPI() {
    }

    public static void load() {
    }
}
