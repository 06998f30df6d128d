package com.prisarel.report;

/**
 * The kind of a cached value: how it expires (by creation or last access, whichever comes first;
 * by creation only; by last access only), and whether it belongs to a player's session, which
 * drops it when the player reconnects.
 */
public enum ChannelType {
    DEFAULT,
    CREATION_TIME,
    LAST_ACCESS_TIME,
    PLAYER
}
