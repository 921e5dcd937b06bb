// Stand-in for the game's double NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A 64-bit floating point number.
 *
 * @param value the double
 */
public record DoubleTag(double value) implements NumericTag {
    /** A double tag holding the given value. */
    public static DoubleTag valueOf(double value) {
        // Always builds a new record; the game's valueOf hands back one shared tag for zero.
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(value);
    }

    @Override
    public byte byteValue() {
        return (byte) (int) Math.floor(value);
    }

    @Override
    public short shortValue() {
        return (short) (int) Math.floor(value);
    }

    @Override
    public int intValue() {
        return (int) Math.floor(value);
    }

    @Override
    public long longValue() {
        return (long) Math.floor(value);
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public Number box() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
