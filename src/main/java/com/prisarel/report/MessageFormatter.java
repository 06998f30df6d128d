package com.prisarel.report;

/**
 * A chat line made fit for a log file: its colour codes removed.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static String format(String line) {
        return line == null ? null : line.replaceAll("\u00a7[0-9a-fk-orA-FK-ORxX]", "");
    }
}
