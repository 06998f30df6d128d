package com.prisarel.report;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;

/**
 * The proxy's console as a command sender.
 */
public class ConsoleSender implements ExtendedAction {

    private final CommandSender sender;

    public ConsoleSender(CommandSender sender) {
        this.sender = sender;
    }

    public static ConsoleSender getInstance() {
        return new ConsoleSender(ProxyServer.getInstance().getConsole());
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
        return (T) sender;
    }

    @Override
    public String getName() {
        return sender.getName();
    }
}
