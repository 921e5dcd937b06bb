// Stand-in for the game's quarter-block (biome cell) coordinates: the members this project calls.
package net.minecraft.core;

/** Biome cells are four blocks on a side. */
public final class QuartPos {
    private QuartPos() {
    }

    /** The biome cell coordinate holding a block coordinate. */
    public static int fromBlock(int block) {
        return block >> 2;
    }
}
