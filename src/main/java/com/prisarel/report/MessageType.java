package com.prisarel.report;

/**
 * Where a player's typed message is shown.
 */
public enum MessageType {
    CHAT,
    ACTION_BAR
}
