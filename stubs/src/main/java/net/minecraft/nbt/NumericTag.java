// Stand-in for the game's numeric NBT tag: the accessors this project calls.
package net.minecraft.nbt;

import java.util.Optional;

/**
 * A byte, short, int, long, float or double tag. Accessors convert like Java's primitive casts.
 */
public interface NumericTag extends Tag {
    /** The value as a byte. */
    byte byteValue();

    /** The value as a short. */
    short shortValue();

    /** The value as an int. */
    int intValue();

    /** The value as a long. */
    long longValue();

    /** The value as a float. */
    float floatValue();

    /** The value as a double. */
    double doubleValue();

    /** The value boxed in its own Java type. */
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
