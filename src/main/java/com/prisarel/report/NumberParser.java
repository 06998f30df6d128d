/*
 * Converts strings to numbers, falling back to a caller-supplied value on null or malformed input.
 * The Default variants use -1 as the fallback.
 */
package com.prisarel.report;

public final class NumberParser {
    private static int[] defaults;

    public static int parseIntOr(String value, int def) {
        // Integer.parseInt would reject null anyway; the check just skips the exception.
        if (value == null) {
            return def;
        }

        try {
            // No trimming is done, so " 5" or an out-of-range "2147483648" yields def.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntDefault(String value) {
        // Relies on the static block having set defaults[0] to -1.
        return parseIntOr(value, defaults[0]);
    }

    private static void initDefaults() {
        defaults = new int[1];
        defaults[0] = -" ".length();
    }

    public static long parseLongOr(String value, long def) {
        if (value == null) {
            return def;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double parseDoubleDefault(String value) {
        return parseDoubleOr(value, -1.0);
    }

    public static long parseLongDefault(String value) {
        return parseLongOr(value, -1L);
    }

    public static double parseDoubleOr(String value, double def) {
        // Double.parseDouble throws NullPointerException on null, which the catch below would not
        // handle, so this check is required.
        if (value == null) {
            return def;
        }

        try {
            // Unlike the integer parsers, this accepts surrounding whitespace and "NaN".
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static {
        initDefaults();
    }
}
