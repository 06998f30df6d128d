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
            player.relayPacket(PluginMessenger.holderOf(plugin), forwardValue, data, forwardType);
            return true;
        }

        for (ReportablePlayer party : PluginMessenger.holderOf(plugin).getSharedServer().getAllReports()) {
            if (party.isAvailable()) {
                party.relayPacket(PluginMessenger.holderOf(plugin), forwardValue, data, forwardType);
                return true;
            }
        }

        return false;
    }
}
