// Stand-in for the game's block entity types: a small fixed registry.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity and how to make one. */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new);
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER =
            register("mob_spawner", SpawnerBlockEntity::new);
    public static final BlockEntityType<StructureBlockEntity> STRUCTURE_BLOCK =
            register("structure_block", StructureBlockEntity::new);
    public static final BlockEntityType<JigsawBlockEntity> JIGSAW = register("jigsaw", JigsawBlockEntity::new);
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK =
            register("brushable_block", BrushableBlockEntity::new);

    private final BlockEntitySupplier<T> factory;

    private BlockEntityType(BlockEntitySupplier<T> factory) {
        this.factory = factory;
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntitySupplier<T> factory) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new BlockEntityType<>(factory));
    }

    /** The id of a type. */
    @Nullable
    public static Identifier getKey(BlockEntityType<?> type) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
    }

    /** A new block entity of this type. */
    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    /** Makes a block entity of one type. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        /** A new block entity at the position. */
        T create(BlockPos pos, BlockState state);
    }
}
