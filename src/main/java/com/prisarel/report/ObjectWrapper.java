package com.prisarel.report;

public interface ObjectWrapper {

    <T> T original();

    default <T> T castTo(Class<T> object) {
        // Throws ClassCastException when original() is not of the given type; a null original is
        // returned as null.
        return object.cast(original());
    }

}
