// Stand-in for DataFixerUpper's DynamicOps: the members this project calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the values of one data format (JSON, NBT, ...), so that codecs work on any format.
 * Maps are keyed by strings and keep their insertion order.
 *
 * @param <T> the format's value type
 */
public interface DynamicOps<T> {

    /** The format's empty value (JSON null, NBT end). */
    T empty();

    /** A number in the format's closest numeric type. */
    T createNumeric(Number value);

    /** A byte. */
    default T createByte(byte value) {
        return createNumeric(value);
    }

    /** A short. */
    default T createShort(short value) {
        return createNumeric(value);
    }

    /** An int. */
    default T createInt(int value) {
        return createNumeric(value);
    }

    /** A long. */
    default T createLong(long value) {
        return createNumeric(value);
    }

    /** A float. */
    default T createFloat(float value) {
        return createNumeric(value);
    }

    /** A double. */
    default T createDouble(double value) {
        return createNumeric(value);
    }

    /** A boolean. */
    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    /** A string. */
    T createString(String value);

    /** A list of the given elements, in order. */
    T createList(List<T> elements);

    /** A map of the given entries, in iteration order. */
    T createMap(Map<String, T> entries);

    /** The number held by {@code input}, or an error when it is not a number. */
    DataResult<Number> getNumberValue(T input);

    /** The boolean held by {@code input} (a non-zero number counts as true), or an error. */
    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    /** The string held by {@code input}, or an error when it is not a string. */
    DataResult<String> getStringValue(T input);

    /** The elements of a list value, or an error when {@code input} is not a list. */
    DataResult<List<T>> getList(T input);

    /** The entries of a map value, in order, or an error when {@code input} is not a map. */
    DataResult<Map<String, T>> getMap(T input);

    /** The same value written in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
