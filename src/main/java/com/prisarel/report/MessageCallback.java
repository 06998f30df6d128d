package com.prisarel.report;

import lombok.NonNull;

public interface MessageCallback {

    /**
     * The value and every argument are declared non-null.
     */
    void dispatch(@NonNull Object value, @NonNull Object... args);
}
