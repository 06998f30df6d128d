/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.enums;

/** The server's version. load() detects it; the stand-in server has nothing to detect. */
public enum ServerVersion {
    v1_11, v1_12, v1_13, v1_14, v1_15, v1_16, v1_17;

    public static void load() {
    }
}
