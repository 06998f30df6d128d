package com.prisarel.report;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Wraps a Bukkit CommandSender as an ExtendedAction and passes messages, permission checks and the
 * name straight to it; one shared instance wraps the server console.
 */
public class BukkitCommandIssuer implements ExtendedAction {

    /**
     * Built when the class loads, so Bukkit.getServer() must already return a server by then.
     */
    private static final BukkitCommandIssuer console =
            new BukkitCommandIssuer(Bukkit.getServer().getConsoleSender());

    private final CommandSender sender;

    public BukkitCommandIssuer(CommandSender issuer) {
        this.sender = issuer;
    }

    public static BukkitCommandIssuer getConsole() {
        return console;
    }

    @Override
    public void sendMessage(String msg) {
        sender.sendMessage(msg);
    }

    @Override
    public boolean hasPermission(String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T original() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
        // where the result is used.
        return (T) sender;
    }

    @Override
    public String getName() {
        return sender.getName();
    }
}
