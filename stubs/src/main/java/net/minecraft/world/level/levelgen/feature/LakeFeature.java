// Stand-in for the game's lake feature: the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A small lake: the stand-in fills a 5 by 5 basin, two blocks deep, below the origin with the configured fluid. */
public class LakeFeature {
    /** Places the lake; true when placed. */
    public boolean place(FeaturePlaceContext<BlockState> context) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -2; y < 0; y++) {
                    context.level().setBlock(context.origin().offset(x, y, z), context.config(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Always true here; the game's lake can refuse its spot.
        return true;
    }
}
