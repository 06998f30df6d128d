package com.prisarel.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings kept in a file, each value encrypted with the settings' name as the password.
 */
public class EncryptedSettings extends EncryptedSetting {
    private final AbstractCache<Object> cache = new ConcurrentMapCache(this, new ConcurrentHashMap<>());
    private final ReportFile file;

    public EncryptedSettings(String name, ReportFile file) {
        super(name);
        this.file = file;
    }

    @Override
    public AbstractCache<?> getBackend() {
        return cache;
    }

    public void put(String key, String value) {
        forceSend(key, value);
    }

    public void save() {
        try {
            for (Map.Entry<String, Object> entry : cache.getEntries().entrySet()) {
                file.set(entry.getKey(), AesStringCipher.encryptString(String.valueOf(entry.getValue()), getPassword()));
            }
            file.save();
        } catch (Exception e) {
            ReportMessenger.logError(file.getFile().getName(), e);
        }
    }
}
