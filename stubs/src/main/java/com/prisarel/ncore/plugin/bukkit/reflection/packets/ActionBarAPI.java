/* Stand-in for the maker's framework package, which the server gives the plug-in: only what the plug-in calls. */
package com.prisarel.ncore.plugin.bukkit.reflection.packets;

import org.bukkit.entity.Player;

public final class ActionBarAPI {
    private ActionBarAPI() {
    }

    public static void load() {
    }

    public static void sendActionBar(Player player, String message) {
        player.receive("(action bar) " + message);
    }
}
