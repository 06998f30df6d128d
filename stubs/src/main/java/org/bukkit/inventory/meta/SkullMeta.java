/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.inventory.meta;

public class SkullMeta extends ItemMeta {
    private String owner;
    /** The head's game profile; servers keep it in a private field that plug-ins write by reflection. */
    private Object profile;

    public String getOwner() {
        return owner;
    }

    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}
