/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.enums;

/** The server's version; the stand-in server reports the newest one. */
public enum ServerVersion {
    v1_11, v1_12, v1_13, v1_14, v1_15, v1_16, v1_17;

    private static ServerVersion current;

    public static void load() {
        current = values()[values().length - 1];
    }

    public static ServerVersion getCurrent() {
        return current;
    }
}
