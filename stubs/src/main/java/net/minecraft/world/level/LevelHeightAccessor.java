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

    /** Whether a height is below or above the block layers. */
    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    /** The number of 16-block sections from the lowest to the highest block. */
    default int getSectionsCount() {
        return (getMaxY() >> 4) - (getMinY() >> 4) + 1;
    }

    /** The index, from the bottom, of the section holding the height; outside 0..count-1 off the layers. */
    default int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    /** Whether a position is below or above the block layers. */
    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }
}
