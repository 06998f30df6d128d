/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit;

public enum Material {
    GLASS, ENCHANTED_BOOK, AIR;

    public static Material matchMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equalsIgnoreCase(name)) {
                return material;
            }
        }
        return null;
    }
}
