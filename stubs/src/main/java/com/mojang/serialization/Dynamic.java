// Stand-in for DataFixerUpper's Dynamic: the members this project calls.
package com.mojang.serialization;

/**
 * A value together with the ops that read and write its format.
 *
 * @param <T> the format's value type
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    /** Pairs {@code value} with the ops of its format. */
    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    /** The ops of this value's format. */
    public DynamicOps<T> getOps() {
        return ops;
    }

    /** The wrapped value. */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
