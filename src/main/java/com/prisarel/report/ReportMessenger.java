package com.prisarel.report;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's console output, through the host's logger once a host is set.
 */
public final class ReportMessenger {

    private ReportMessenger() {
    }

    private static Logger logger() {
        ReportService server = SharedServerHolder.getSharedServer();
        return server != null ? server.getLogger() : Logger.getLogger(ReportMessenger.class.getName());
    }

    public static void dispatchDefault(String message) {
        logger().info(message);
    }

    public static void sendError(String message) {
        logger().severe(message);
    }

    /**
     * Only while a host is set.
     */
    public static void sendIfHooked(String message) {
        if (SharedServerHolder.getSharedServer() != null) {
            dispatchDefault(message);
        }
    }

    public static void logError(String message, Throwable error) {
        logger().log(Level.SEVERE, message, error);
    }

    public static void log(String message, Object... args) {
        logger().log(Level.FINE, message, args);
    }
}
