/* Stand-in for the Bukkit/Spigot API, which the server gives the plug-in: only what the plug-in calls. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** An online player: name, address and permissions; prints and keeps what it receives. */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private String displayName;
    private InventoryView openInventory;

    public Player(Server server, String name, String address, String... permissions) {
        this.server = server;
        this.name = name;
        this.displayName = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.address = new InetSocketAddress(address, 25565);
        for (String permission : permissions) {
            this.permissions.add(permission);
        }
    }

    /** Prints and records one thing this player receives. */
    public void receive(String what) {
        synchronized (received) {
            received.add(what);
        }
        server.getOut().println("[" + name + "] " + what);
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || permissions.contains("*");
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("(title) " + title + " | " + subtitle);
    }

    /** The player says this: a command when it starts with a slash, otherwise chat to everyone. */
    public void chat(String message) {
        if (message.startsWith("/")) {
            server.dispatchCommand(this, message.substring(1));
        } else {
            for (Player player : server.getOnlinePlayers()) {
                player.receive("<" + name + "> " + message);
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel not registered: " + channel);
        }
        receive("(plugin message " + channel + ") " + message.length + " bytes");
    }

    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openInventory = new InventoryView(this, inventory);
        inventory.getViewers().add(this);
        StringBuilder items = new StringBuilder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                items.append(' ').append(slot).append('=').append(inventory.getItem(slot));
            }
        }
        receive("(inventory opened) " + inventory.getTitle() + " [" + inventory.getSize() + " slots]" + items);
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory.getTopInventory().getViewers().remove(this);
            openInventory = null;
            receive("(inventory closed)");
        }
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder(BaseComponent.toLegacyText(components));
            for (BaseComponent component : components) {
                ClickEvent click = component.getClickEvent();
                if (click != null) {
                    text.append(" {click ").append(click.getAction()).append(' ').append(click.getValue()).append('}');
                }
            }
            receive(text.toString());
        }
    }
}
