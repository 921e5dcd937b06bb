// Stand-in for the game's chunk position: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk's column coordinates; a chunk is 16 blocks on a side. */
public record ChunkPos(int x, int z) {
    /** The chunk holding the block. */
    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Packs chunk coordinates into a long: x in the low 32 bits, z in the high. */
    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** Unpacks a position packed by {@link #pack}. */
    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }
}
