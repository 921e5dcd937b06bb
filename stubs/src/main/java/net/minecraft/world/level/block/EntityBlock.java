// Stand-in for the game's entity block: the members this project calls.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block whose states carry a block entity. */
public interface EntityBlock {
    /** A new block entity for the state at the position, null when the state has none. */
    @Nullable
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
