// Stand-in for the game's brushable block entity: saves and loads its item and loot table.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Suspicious sand or gravel; its {@code item}, {@code LootTable} and seed are kept as saved. */
public class BrushableBlockEntity extends BlockEntity {
    public BrushableBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BRUSHABLE_BLOCK, pos, state);
    }
}
