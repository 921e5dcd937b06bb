// Stand-in for the game's level height range: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The range of block heights of a level or chunk. */
public interface LevelHeightAccessor {
    /** The lowest block y. */
    int getMinY();

    /** The number of block layers. */
    int getHeight();

    /** The highest block y. */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    /** Whether a position is below or above the block layers. */
    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }
}
