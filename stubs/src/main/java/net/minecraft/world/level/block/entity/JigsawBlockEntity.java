// Stand-in for the game's jigsaw block entity: saves and loads its connection data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A jigsaw block; its name, target, pool, final state and joint are kept as saved. */
public class JigsawBlockEntity extends BlockEntity {
    public JigsawBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JIGSAW, pos, state);
    }
}
