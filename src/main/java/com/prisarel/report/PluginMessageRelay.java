package com.prisarel.report;

public class PluginMessageRelay {

    final PluginMessenger messenger;

    public PluginMessageRelay(PluginMessenger messenger) {
        this.messenger = messenger;
    }

    /**
     * Relays through the given player when there is one, otherwise through the first available
     * report party; returns false only when no one can carry the message.
     */
    public boolean relayMessage(ReportablePlayer player, int forwardType, String forwardValue, byte[] data) {
        if (player != null) {
            player.sendPluginMessage(PluginMessenger.getPlatform(messenger), forwardValue, data);
            return true;
        }

        for (ReportablePlayer party : PluginMessenger.getPlatform(messenger).getSharedServer().getPlayers()) {
            if (party.isOnline()) {
                party.sendPluginMessage(PluginMessenger.getPlatform(messenger), forwardValue, data);
                return true;
            }
        }

        return false;
    }
}
