// Stand-in for the game's numeric NBT tag: the accessors this project calls.
package net.minecraft.nbt;

import java.util.Optional;

/**
 * A byte, short, int, long, float or double tag. Accessors convert like Java's primitive casts
 * of the boxed value, unless a tag says otherwise.
 */
public interface NumericTag extends Tag {
    /** The value as a byte. */
    default byte byteValue() {
        return box().byteValue();
    }

    /** The value as a short. */
    default short shortValue() {
        return box().shortValue();
    }

    /** The value as an int. */
    default int intValue() {
        return box().intValue();
    }

    /** The value as a long. */
    default long longValue() {
        return box().longValue();
    }

    /** The value as a float. */
    default float floatValue() {
        return box().floatValue();
    }

    /** The value as a double. */
    default double doubleValue() {
        return box().doubleValue();
    }

    /** The value boxed in its own Java type. */
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
