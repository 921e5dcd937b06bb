// Stand-in for the game's long NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A signed 64-bit integer.
 *
 * @param value the long
 */
public record LongTag(long value) implements NumericTag {
    /** A long tag holding the given value. */
    public static LongTag valueOf(long value) {
        // Always a new record; the game's valueOf reuses cached tags for small values, so ==
        // differs.
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
