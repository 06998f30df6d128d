package com.prisarel.report.ncore.bungee.events;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Only subclasses implementing Cancellable can make callEvt return false.
 */
public class BungeeReportEvent extends Event {

    // flags[0] evaluates to 1 and flags[1] to 0
    private static int[] flags;

    static {
        initFlags();
    }

    private static void initFlags() {
        (flags = new int[2])[0] = " ".length();
        flags[1] = (0x6A ^ 0x64) & ~(0x95 ^ 0x9B);
    }

    // Fires the event and returns true unless it was cancelled
    public boolean callEvt() {
        // Handlers run synchronously on the calling thread before cancellation is checked.
        ProxyServer.getInstance().getPluginManager().callEvent(this);
        return (this instanceof Cancellable && ((Cancellable) this).isCancelled()) ? (BungeeReportEvent.flags[1] & " ".length()) != 0x0 : (BungeeReportEvent.flags[0] & " ".length()) != 0x0;
    }
}
