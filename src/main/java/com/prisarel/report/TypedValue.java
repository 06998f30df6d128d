package com.prisarel.report;

import java.util.List;

/**
 * Typed getters cast getValue() and pass the result to a converter keyed by the first entry of
 * getKeys().
 */
public interface TypedValue {

    default double asDouble() {
        // A value of another type throws ClassCastException; null throws NullPointerException for
        // primitive getters.
        return convertDouble((double) getValue());
    }

    default long asLong() {
        return convertLong((long) getValue());
    }

    Object getValue();

    default List<Integer> asIntegerList() {
        // Unchecked cast: elements are not checked until they are read.
        return convertIntegers((List<Integer>) getValue());
    }

    default short asShort() {
        return convertShort((short) getValue());
    }

    default Object convertObject(Object value) {
        return value;
    }

    default boolean asBoolean() {
        return convertBoolean((boolean) getValue());
    }

    default List<String> asStringList() {
        return convertStrings((List<String>) getValue());
    }

    default List<?> asList() {
        return convertList((List<?>) getValue());
    }

    default int asInt() {
        return convertInt((int) getValue());
    }

    default String asString() {
        return convertString((String) getValue());
    }

    String[] getKeys();

    default double convertDouble(double value) {
        // An empty getKeys() array throws ArrayIndexOutOfBoundsException.
        return ValueConverter.converter.convertDouble(getKeys()[0], value);
    }

    default List<Integer> convertIntegers(List<Integer> value) {
        return ValueConverter.converter.convertIntegers(getKeys()[0], value);
    }

    default long convertLong(long value) {
        return ValueConverter.converter.convertLong(getKeys()[0], value);
    }

    default String convertString(String value) {
        return ValueConverter.converter.convertString(getKeys()[0], value);
    }

    default List<String> convertStrings(List<String> value) {
        return ValueConverter.converter.convertStrings(getKeys()[0], value);
    }

    default boolean convertBoolean(boolean value) {
        return ValueConverter.converter.convertBoolean(getKeys()[0], value);
    }

    default short convertShort(short value) {
        return ValueConverter.converter.convertShort(getKeys()[0], value);
    }

    default int convertInt(int value) {
        return ValueConverter.converter.convertInt(getKeys()[0], value);
    }

    default List<?> convertList(List<?> value) {
        return ValueConverter.converter.convertList(getKeys()[0], value);
    }

}
