/*
 * Maps each ServerVersion constant from v1_11 to v1_17 to an index from 1 to 7, stored at that
 * constant's ordinal, for switch statements over ServerVersion. Other constants keep index 0. Each
 * assignment sits in its own try block, so a constant missing from the runtime enum throws
 * NoSuchFieldError for that line only and the remaining entries still load.
 */
package com.prisarel.report;

import com.prisarel.ncore.plugin.bukkit.enums.ServerVersion;

class ServerVersionMap {
    private static int[] switchIndices;
    static final int[] versionOrdinals;

    static {
        initSwitchIndices();
        // Sized from the enum at runtime, so every ordinal present then is in range.
        versionOrdinals = new int[ServerVersion.values().length];
        try {
            versionOrdinals[ServerVersion.v1_11.ordinal()] = ServerVersionMap.switchIndices[0];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_12.ordinal()] = ServerVersionMap.switchIndices[1];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_13.ordinal()] = ServerVersionMap.switchIndices[2];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_14.ordinal()] = ServerVersionMap.switchIndices[3];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_15.ordinal()] = ServerVersionMap.switchIndices[4];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_16.ordinal()] = ServerVersionMap.switchIndices[5];
        } catch (NoSuchFieldError ignored) {
        }
        try {
            versionOrdinals[ServerVersion.v1_17.ordinal()] = ServerVersionMap.switchIndices[6];
        } catch (NoSuchFieldError ignored) {
        }
    }

    private static void initSwitchIndices() {
        // Values start at 1 so they differ from the 0 that unmapped ordinals keep.
        switchIndices = new int[7];
        switchIndices[0] = 1;
        switchIndices[1] = 2;
        switchIndices[2] = 3;
        switchIndices[3] = 4;
        switchIndices[4] = 5;
        switchIndices[5] = 6;
        switchIndices[6] = 7;
    }

}
