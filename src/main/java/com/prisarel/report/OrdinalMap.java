package com.prisarel.report;

/**
 * Maps MessageType ordinals to case numbers: timeout to 1, creationTime to 2, and every other
 * constant to 0.
 */
class OrdinalMap {
    static final int[] nodesLiving;
    private static int[] indices;

    static {
        initIndices();
        nodesLiving = new int[MessageType.values().length];
        // A NoSuchFieldError is swallowed, so this class still loads if the constant is absent at
        // runtime.
        try {
            OrdinalMap.nodesLiving[MessageType.timeout.ordinal()] = OrdinalMap.indices[0];
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            OrdinalMap.nodesLiving[MessageType.creationTime.ordinal()] = OrdinalMap.indices[1];
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }

    private static void initIndices() {
        indices = new int[2];
        OrdinalMap.indices[0] = 1;
        OrdinalMap.indices[1] = 2;
    }
}
