/*
 * Abstracts a configuration backend: files are read into and saved from opaque config objects, and
 * values, keys and lists are read or written by path. Callers pass back whatever readFile returned
 * as the config argument.
 */
package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public interface StorageBridge {

    File getDataFolder();

    void saveFile(Object config, File file) throws IOException;

    Object readFile(File file) throws IOException;

    void setValue(Object file, String path, Object value);

    boolean hasKey(Object file, String path);

    /**
     * Backends that cannot set a header keep this default and throw.
     */
    default void setHeader(Object file, String value) {
        throw new UnsupportedOperationException();
    }

    Object getValue(Object config, String path);

    /**
     * Unwraps the backend value, then casts, so a type mismatch throws ClassCastException rather
     * than returning null.
     */
    default <T> T getAs(Object value, Class<T> type) {
        return type.cast(unwrap(value));
    }

    /**
     * Converts a backend-specific value into a plain Java object, which getAs relies on.
     */
    Object unwrap(Object value);

    List<?> getObjectList(Object config, String path, List<?> def);

    List<String> getStringList(Object config, String path, List<String> def);

    Set<String> getKeys(Object config, String path);

}
