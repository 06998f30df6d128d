package com.prisarel.report;

import java.util.UUID;

/**
 * An online player of either host, looked up by name on every call.
 */
public interface ReportablePlayer extends ReportSender {

    UUID getUniqueId();

    String getDisplayName();

    void setDisplayName(String displayName);

    int getPing();

    String getIpAddress();

    /**
     * The player says this, as if typed.
     */
    void chat(String message);

    /**
     * Sends a chat component or a packet to the player.
     */
    <T> void sendObject(T object);

    void sendTypedMessage(MessageType type, String message);

    @Override
    default void sendMessage(String message) {
        sendTypedMessage(MessageType.CHAT, message);
    }

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendPluginMessage(PluginBridge plugin, String channel, byte[] data);

    boolean isOnline();

    ExpiringCache getSessionCache();

    MessageCallback getChatSession();
}
