package com.prisarel.report;

public class PluginMessageRelay {

    final PluginMessenger plugin;

    public PluginMessageRelay(PluginMessenger plugin) {
        this.plugin = plugin;
    }

    /**
     * Relays through the given player when there is one, otherwise through the first available
     * report party; returns false only when no one can carry the message.
     */
    public boolean relayMessage(ReportablePlayer player, int forwardType, String forwardValue, byte[] data) {
        if (player != null) {
            player.sendPluginMessage(PluginMessenger.getPlatform(plugin), forwardValue, data);
            return true;
        }

        for (ReportablePlayer party : PluginMessenger.getPlatform(plugin).getSharedServer().getPlayers()) {
            if (party.isOnline()) {
                party.sendPluginMessage(PluginMessenger.getPlatform(plugin), forwardValue, data);
                return true;
            }
        }

        return false;
    }
}
