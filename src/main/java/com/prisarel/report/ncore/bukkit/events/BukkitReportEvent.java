/*
 * Base for report events fired on Bukkit: callEvt dispatches the event through the server's plugin
 * manager, then reports whether it went through uncancelled. Handler lookups return one static
 * list held here.
 */
package com.prisarel.report.ncore.bukkit.events;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class BukkitReportEvent extends Event {

    private static final HandlerList handlerList;
    // flags[0] evaluates to 1 and flags[1] to 0
    private static int[] flags;

    public BukkitReportEvent(boolean isAsync) {
        super(isAsync);
    }

    public BukkitReportEvent() {
    }

    static {
        // The flags are set before any instance can call callEvt, which reads them.
        initFlags();
        handlerList = new HandlerList();
    }

    private static void initFlags() {
        (flags = new int[2])[0] = " ".length();
        flags[1] = (0x87 ^ 0x8D ^ (0x71 ^ 0x21)) & (0x59 ^ 0x30 ^ (0x3A ^ 0x9) ^ -" ".length());
    }

    public HandlerList getHandlers() {
        return BukkitReportEvent.handlerList;
    }

    // Fires the event and returns true unless it was cancelled
    public boolean callEvt() {
        Bukkit.getServer().getPluginManager().callEvent(this);
        // Subclasses that do not implement Cancellable always count as fired.
        return (this instanceof Cancellable && ((Cancellable) this).isCancelled()) ? (BukkitReportEvent.flags[1] & " ".length()) != 0x0 : (BukkitReportEvent.flags[0] & " ".length()) != 0x0;
    }

    /**
     * Bukkit finds this static accessor reflectively; it returns the same list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return BukkitReportEvent.handlerList;
    }
}
