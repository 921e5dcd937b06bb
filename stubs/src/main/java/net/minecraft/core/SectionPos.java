// Stand-in for the game's chunk section position: the members this project calls.
package net.minecraft.core;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16-block cube of a chunk, in section coordinates. */
public final class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The lowest section of a chunk. */
    public static SectionPos bottomOf(ChunkAccess chunk) {
        return new SectionPos(chunk.getPos().x(), chunk.getMinY() >> 4, chunk.getPos().z());
    }
}
