package com.prisarel.report;

/**
 * Whether a sender reached the plug-in through the proxy bridge or directly.
 */
public enum AccessLevel {
    BRIDGE,
    DIRECT
}
