package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.Messenger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 9 (plug-in messaging) and the players both hosts hand the plug-in.
 */
class MessagingTest {

    static BukkitLoader plugin;

    @BeforeAll
    static void load() throws Exception {
        plugin = Servers.plugin();
    }

    @Test
    void channelsAreRegisteredAndUnregisteredOnTheServer() {
        PluginMessenger messenger = new PluginMessenger(plugin);
        Messenger server = Servers.BUKKIT.getMessenger();
        messenger.registerChannel("report:one");
        assertTrue(server.isOutgoingChannelRegistered(plugin, "report:one"));
        assertFalse(server.isIncomingChannelRegistered(plugin, "report:one"));
        messenger.registerChannel("report:one", (org.bukkit.plugin.messaging.PluginMessageListener) (channel, player, data) -> { });
        assertTrue(server.isIncomingChannelRegistered(plugin, "report:one"));
        messenger.unregisterChannel("report:one");
        assertFalse(server.isOutgoingChannelRegistered(plugin, "report:one"));
        assertFalse(server.isIncomingChannelRegistered(plugin, "report:one"));
    }

    @Test
    void messagesGoThroughTheGivenPlayerOrTheFirstOnline() {
        PluginMessenger messenger = new PluginMessenger(plugin);
        messenger.registerChannel("report:two");
        Player given = Servers.join("Jan");
        ReportablePlayer jan = plugin.getSharedServer().getPlayer("Jan");
        assertTrue(messenger.sendPacket(jan, "report:two", "Forward", "a", "b"));
        assertEquals(Collections.singletonList("(plugin message report:two) " + PacketBuffer.buildBytes("Forward", "a", "b").length + " bytes"), given.getReceived());
        assertTrue(messenger.sendMessage("report:two", "Forward", "c"));
        // A channel the plug-in never registered is refused by the server: logged, and false.
        assertFalse(messenger.sendMessage("report:unregistered", "Forward", "c"));
    }

    @Test
    void bungeePlayersSendThroughTheirServer() {
        BungeePlayer kim = BungeePlayer.fromPlayer(Servers.PROXY.addPlayer("Kim", "survival"));
        new PluginMessageRelay(new PluginMessenger(plugin)).relayMessage(kim, 0, "report:three", new byte[] {1, 2, 3});
        assertTrue(Servers.PROXY_OUT.toString().contains("[Kim@survival] (plugin message report:three) 3 bytes"));
        kim.sendMessage("hello");
        assertTrue(Servers.PROXY_OUT.toString().matches("(?s).*\\[Kim\\] \\S*hello.*"), Servers.PROXY_OUT.toString());
    }

    @Test
    void bukkitPlayersReceiveMessagesAndChatWhenAsked() {
        Player lee = Servers.join("Lee");
        Player max = Servers.join("Max");
        ReportablePlayer player = BukkitPlayer.of(lee);
        player.sendMessage("to lee");
        assertEquals(Collections.singletonList("to lee"), lee.getReceived());
        assertTrue(max.getReceived().isEmpty());
        player.chat("hi all");
        assertTrue(max.getReceived().contains("<Lee> hi all"));
    }

    @Test
    void packetsReadBackWhatWasWritten() throws IOException {
        byte[] bytes = PacketBuffer.buildBytes("Forward", "one", "two");
        try (PacketBuffer buffer = new PacketBuffer(bytes)) {
            assertEquals("Forward", buffer.readUTF());
            assertEquals("one", buffer.readUTF());
            assertEquals("two", buffer.readUTF());
            assertFalse(buffer.hasRemaining());
        }
        byte[] varints = PacketBuffer.buildBytes(output -> {
            PacketBuffer.writeVarInt(300, output);
            PacketBuffer.writeString("gr\u00fc\u00dfe", output);
        });
        try (PacketBuffer buffer = new PacketBuffer(varints)) {
            assertEquals(300, buffer.readVarInt());
            assertEquals("gr\u00fc\u00dfe", buffer.readString());
        }
        try (PacketBuffer buffer = new PacketBuffer(new byte[] {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80})) {
            assertThrows(RuntimeException.class, buffer::readVarInt);
        }
    }
}
