/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.enums;

/** The kind of server jar. load() detects it; the stand-in server is a Spigot one with nothing to detect. */
public enum JarType {
    SPIGOT;

    public static void load() {
    }
}
