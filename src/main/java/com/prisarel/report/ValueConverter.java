package com.prisarel.report;

import java.util.List;

/**
 * Turns a typed value read under a key into the value handed out. This one hands every value on
 * as it is; a plug-in may set another.
 */
public class ValueConverter {

    public static ValueConverter converter = new ValueConverter();

    public double convertDouble(String key, double value) {
        return value;
    }

    public long convertLong(String key, long value) {
        return value;
    }

    public short convertShort(String key, short value) {
        return value;
    }

    public int convertInt(String key, int value) {
        return value;
    }

    public boolean convertBoolean(String key, boolean value) {
        return value;
    }

    public String convertString(String key, String value) {
        return value;
    }

    public List<Integer> convertIntegers(String key, List<Integer> value) {
        return value;
    }

    public List<String> convertStrings(String key, List<String> value) {
        return value;
    }

    public List<?> convertList(String key, List<?> value) {
        return value;
    }
}
