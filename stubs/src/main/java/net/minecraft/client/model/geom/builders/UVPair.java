// Stand-in for the game's texture coordinate pair: the members this project calls.
package net.minecraft.client.model.geom.builders;

/** Packs a u, v pair of floats into one long: u in the high half, v in the low half. */
public final class UVPair {
    private UVPair() {
    }

    /** The long holding u and v. */
    public static long pack(float u, float v) {
        return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    /** The u of a packed pair. */
    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    /** The v of a packed pair. */
    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
