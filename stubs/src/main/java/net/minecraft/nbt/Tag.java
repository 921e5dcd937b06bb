// Stand-in for the game's NBT tag: the members this project calls, plus what NBT IO and SNBT need.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * One NBT value. {@link #toString()} prints it as SNBT that {@link TagParser} reads back.
 */
public interface Tag {
    /** Binary type id of the end marker. */
    byte TAG_END = 0;
    /** Binary type id of a byte. */
    byte TAG_BYTE = 1;
    /** Binary type id of a short. */
    byte TAG_SHORT = 2;
    /** Binary type id of an int. */
    byte TAG_INT = 3;
    /** Binary type id of a long. */
    byte TAG_LONG = 4;
    /** Binary type id of a float. */
    byte TAG_FLOAT = 5;
    /** Binary type id of a double. */
    byte TAG_DOUBLE = 6;
    /** Binary type id of a byte array. */
    byte TAG_BYTE_ARRAY = 7;
    /** Binary type id of a string. */
    byte TAG_STRING = 8;
    /** Binary type id of a list. */
    byte TAG_LIST = 9;
    /** Binary type id of a compound. */
    byte TAG_COMPOUND = 10;
    /** Binary type id of an int array. */
    byte TAG_INT_ARRAY = 11;
    /** Binary type id of a long array. */
    byte TAG_LONG_ARRAY = 12;

    /** The binary type id of this tag. */
    byte getId();

    /** A deep copy; immutable tags may return themselves. */
    Tag copy();

    /** Writes this tag's payload (no id, no name) in the binary NBT format. */
    void write(DataOutput output) throws IOException;

    /** The text of a string tag; empty for every other tag. */
    default Optional<String> asString() {
        return Optional.empty();
    }

    /** The number of a numeric tag; empty for every other tag. */
    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    /** This tag as SNBT. */
    @Override
    String toString();
}
