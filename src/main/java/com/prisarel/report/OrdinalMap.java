/*
 * Fills a lookup table indexed by ExecutionMode ordinal once, at class load. The array is sized to
 * the current number of constants and left at zero except for two slots. Catching NoSuchFieldError
 * keeps the table usable if either constant is absent when the code runs.
 */
package com.prisarel.report;

/**
 * Maps ExecutionMode ordinals to case numbers: lastAccessTime to 1, creationTime to 2, and every other
 * constant to 0.
 */
class OrdinalMap {
    static final int[] caseNumbers;
    private static int[] indices;

    static {
        initIndices();
        caseNumbers = new int[ExecutionMode.values().length];
        try {
            OrdinalMap.caseNumbers[ExecutionMode.lastAccessTime.ordinal()] = OrdinalMap.indices[0];
        }
        catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            OrdinalMap.caseNumbers[ExecutionMode.creationTime.ordinal()] = OrdinalMap.indices[1];
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }

    private static void initIndices() {
        indices = new int[2];
        OrdinalMap.indices[0] = 1;
        OrdinalMap.indices[1] = 2;
    }
}
