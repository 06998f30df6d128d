package com.prisarel.report;

/**
 * Whether the plug-in reports its own maintenance problems to the console.
 */
public final class ReportInfo {

    public static boolean sessionValid;

    private ReportInfo() {
    }
}
