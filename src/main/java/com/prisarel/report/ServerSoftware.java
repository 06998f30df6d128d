package com.prisarel.report;

/**
 * The host a loader runs on. Each host keeps the plug-in's older data in its own storage kind.
 */
public enum ServerSoftware {
    BUKKIT(Software.DATABASE),
    BUNGEE(Software.FILE);

    private final Software storage;

    ServerSoftware(Software storage) {
        this.storage = storage;
    }

    public Software getStorage() {
        return storage;
    }
}
