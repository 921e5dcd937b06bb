// Stand-in for the game's base of blocks with block entities: the members this project calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** A block that makes block entities of one type; the type is looked up when first needed. */
public class BaseEntityBlock extends Block implements EntityBlock {
    private final Supplier<BlockEntityType<?>> type;

    public BaseEntityBlock(MapColor mapColor, Supplier<BlockEntityType<?>> type, Property<?>... properties) {
        super(mapColor, true, properties);
        this.type = type;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A state of another block gives null here, unlike the game, which does not check the
        // state.
        return state.getBlock() == this ? type.get().create(pos, state) : null;
    }
}
