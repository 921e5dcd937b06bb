// Stand-in for the game's block getter: the members this project calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Reads the blocks and block entities of a level or of a view of one. */
public interface BlockGetter {
    /** The block at a position. */
    BlockState getBlockState(BlockPos pos);

    /** The block entity at a position, null when there is none. */
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);
}
