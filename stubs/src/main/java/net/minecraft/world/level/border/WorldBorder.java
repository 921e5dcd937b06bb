// Stand-in for the game's world border: the members this project calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The square edge of a level, centred on 0, 0 with the game's default size. */
public class WorldBorder {
    private static final double MAX_SIZE = 5.9999968E7;

    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    /**
     * Fixed here; the game's border can move and change size.
     */
    private final double size = MAX_SIZE;

    /** Whether the block's column lies inside the border. */
    public boolean isWithinBounds(BlockPos pos) {
        double x = pos.getX();
        double z = pos.getZ();
        return x >= centerX - size / 2 && x < centerX + size / 2 && z >= centerZ - size / 2 && z < centerZ + size / 2;
    }
}
