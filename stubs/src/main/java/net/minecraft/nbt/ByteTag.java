// Stand-in for the game's byte NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A signed byte; booleans are stored as 1 and 0.
 *
 * @param value the byte
 */
public record ByteTag(byte value) implements NumericTag {
    /** A byte tag holding the given value. */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    /** A byte tag holding 1 for true and 0 for false. */
    public static ByteTag valueOf(boolean value) {
        return new ByteTag(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(value);
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
