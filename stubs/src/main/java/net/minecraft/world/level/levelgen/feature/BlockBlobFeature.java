// Stand-in for the game's block blob feature: the members this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A blob of one block, such as a mossy boulder: the stand-in places a 3 by 3 by 3 cube about the origin. */
public class BlockBlobFeature {
    /** Places the blob; true when placed. */
    public boolean place(FeaturePlaceContext<BlockState> context) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    context.level().setBlock(context.origin().offset(x, y, z), context.config(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Always true here; the game's blob can fail near the world's bottom.
        return true;
    }
}
