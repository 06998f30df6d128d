package com.prisarel.report;

import org.bukkit.Material;

/**
 * Finds a server material by one of its names, which differ between server versions.
 */
public final class MaterialLookup {

    private static BukkitLoader plugin;

    private MaterialLookup() {
    }

    public static void load(BukkitLoader host) {
        plugin = host;
    }

    public static Material findMaterial(String name, String[] alternatives) {
        Material material = Material.matchMaterial(name);
        for (int i = 0; material == null && i < alternatives.length; i++) {
            material = Material.matchMaterial(alternatives[i]);
        }
        if (material == null && plugin != null) {
            plugin.sendMessage("No material named " + name);
        }
        return material;
    }
}
