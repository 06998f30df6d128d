/*
 * Sends protocol packets to the player that the BungeePlayer resolves to, acting as that player's
 * MessageCallback. dispatch looks the player up, and only when one is present does sendPackets
 * write the packet through the player's unsafe channel. Each extra object is then passed back
 * through dispatch, so every extra item does its own player lookup and send.
 */
package com.prisarel.report;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender
implements MessageCallback {
    final BungeePlayer bungeePlayer;
    private static int[] indices;

    static {
        PacketSender.initIndices();
    }

    private static void initIndices() {
        indices = new int[1];
        PacketSender.indices[0] = (0x39 ^ 0x53) & ~(0xEF ^ 0xA7) & ((0x6E ^ 5) & ~(0x37 ^ 0x7E) ^ -" ".length());
    }

    /**
     * The loop starts at indices[0] and re-dispatches each extra object with a fresh array of that
     * same length as its own extras.
     */
    private void sendPackets(Object packet, Object[] objects, ProxiedPlayer player) {
        player.unsafe().sendPacket((DefinedPacket)packet);
        int length = objects.length;
        int i = indices[0];
        while (i < length) {
            this.dispatch(objects[i], new Object[indices[0]]);
            ++i;
        }
    }

    PacketSender(BungeePlayer bungeePlayer) {
        this.bungeePlayer = bungeePlayer;
    }

    @Override
    public void dispatch(Object packet, Object ... objects) {
        this.bungeePlayer.findPlayer().ifPresent(player -> this.sendPackets(packet, objects, player));
    }
}
