// Stand-in for the game's chunk section position: the members this project calls.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16-block cube of a chunk, in section coordinates. */
public final class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** Packs section coordinates into a long: x in the high 22 bits, z in the next 22, y in the low 20. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    /** The lowest section of a chunk. */
    public static SectionPos bottomOf(ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().x(), chunk.getMinY() >> 4, chunk.getPos().z());
    }
}
