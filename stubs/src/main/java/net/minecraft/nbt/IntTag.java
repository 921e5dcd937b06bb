// Stand-in for the game's int NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A signed 32-bit integer.
 *
 * @param value the int
 */
public record IntTag(int value) implements NumericTag {
    /** An int tag holding the given value. */
    public static IntTag valueOf(int value) {
        // Always a new record; the game's valueOf reuses cached tags for small values, so ==
        // differs.
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
