/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.enums;

/** The kind of server jar; the stand-in server is a Spigot one. */
public enum JarType {
    SPIGOT;

    private static JarType current;

    public static void load() {
        current = SPIGOT;
    }

    public static JarType getCurrent() {
        return current;
    }
}
