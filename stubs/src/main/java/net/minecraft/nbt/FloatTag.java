// Stand-in for the game's float NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A 32-bit floating point number.
 *
 * @param value the float
 */
public record FloatTag(float value) implements NumericTag {
    /** A float tag holding the given value. */
    public static FloatTag valueOf(float value) {
        // Always builds a new record; the game's valueOf hands back one shared tag for zero.
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(value);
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
        return value;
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
        return value + "f";
    }
}
