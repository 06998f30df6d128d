package com.prisarel.report;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.protocol.DefinedPacket;

class PacketSender
implements MessageCallback {
    final BungeePlayer plugin;
    private static int[] indices;

    static {
        PacketSender.initIndices();
    }

    private static void initIndices() {
        indices = new int[1];
        PacketSender.indices[0] = (0x39 ^ 0x53) & ~(0xEF ^ 0xA7) & ((0x6E ^ 5) & ~(0x37 ^ 0x7E) ^ -" ".length());
    }

    /**
     * The first packet goes straight to the player. Each follow-up object is dispatched on its
     * own, so each one looks up the player again.
     */
    private void sendPackets(Object packet, Object[] objects, ProxiedPlayer player) {
        player.unsafe().sendPacket((DefinedPacket)packet);
        Object[] pending = objects;
        int length = pending.length;
        int i = indices[0];
        while (i < length) {
            Object object = pending[i];
            this.dispatch(object, new Object[indices[0]]);
            ++i;
            "".length();
        }
    }

    PacketSender(BungeePlayer bungeePlayer) {
        this.plugin = bungeePlayer;
    }

    @Override
    public void dispatch(Object packet, Object ... objects) {
        // Nothing is sent when the player cannot be found. A packet that is not a DefinedPacket
        // throws ClassCastException.
        this.plugin.findPlayer().ifPresent(player -> this.sendPackets(packet, objects, player));
    }
}
