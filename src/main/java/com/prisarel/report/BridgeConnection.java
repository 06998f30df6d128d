package com.prisarel.report;

/**
 * A player connected through the proxy.
 */
public interface BridgeConnection extends ReportablePlayer {

    void kick(String reason);

    String getLocale();
}
