package com.prisarel.report;

// switch table for MessageType ordinals
class OrdinalMapping {

    private static int[] ordinals;
    static final int[] ordinalMap;

    static {
        initOrdinals();
        ordinalMap = new int[MessageType.values().length];

        // A NoSuchFieldError means that constant is missing from MessageType at runtime, so its
        // slot keeps 0 and other values still map.
        try {
            ordinalMap[MessageType.CHAT.ordinal()] = ordinals[0];
        } catch (NoSuchFieldError ignored) {}

        try {
            ordinalMap[MessageType.ACTION_BAR.ordinal()] = ordinals[1];
        } catch (NoSuchFieldError ignored) {}
    }

    private static void initOrdinals() {
        ordinals = new int[2];
        // CHAT maps to 1 and ACTION_BAR to 2, which keeps 0 free for any ordinal not listed.
        ordinals[0] = " ".length();
        ordinals[1] = "  ".length();
    }
}
