package com.prisarel.report;

import java.util.Map;

/**
 * The settings of the plug-in's newest release: where to download it, whether it is confirmed for
 * install, the hash of its jar and its version.
 */
public class ReportManager {
    private final Map<?, ?> record;

    public ReportManager(Map<?, ?> record) {
        this.record = record;
    }

    private String get(String key) {
        Object value = record.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The download address of the new jar.
     */
    public String getDownloadUrl() {
        return get("download");
    }

    /**
     * Whether the release is confirmed for install.
     */
    public boolean isConfirmed() {
        return Boolean.parseBoolean(get("confirmed"));
    }

    /**
     * The hash the downloaded jar must have.
     */
    public String getExpectedHash() {
        return get("hash");
    }

    public String getExpectedVersion() {
        return get("version");
    }

    public String getVersionPrefix() {
        return get("prefix");
    }
}
