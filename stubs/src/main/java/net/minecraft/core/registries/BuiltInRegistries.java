// Stand-in for the game's built-in registries: the members this project calls.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** The registries the game fills at start, before any world. */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    /**
     * A plain registry here, so an unknown id gives null; the game's block registry is defaulted
     * to air.
     */
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK);
    public static final Registry<Item> ITEM = registry(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registry(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = registry(Registries.STRUCTURE_TYPE);
    public static final Registry<StructurePlacementType<?>> STRUCTURE_PLACEMENT = registry(Registries.STRUCTURE_PLACEMENT);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = registry(Registries.STRUCTURE_PIECE);

    static {
        // Filling the registries is the game's bootstrap: each class registers its entries. A class whose
        // initialisation started this one is left to finish it.
        for (Class<?> entries : new Class<?>[] {Blocks.class, Items.class, EntityType.class, BlockEntityType.class,
                DataComponents.class, StructurePlacementType.class, StructureType.class}) {
            bootstrap(entries);
        }
    }

    private static void bootstrap(Class<?> entries) {
        try {
            MethodHandles.lookup().ensureInitialized(entries);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        // Nothing here freezes the registries, so later adds still register or replace entries,
        // whereas the game's frozen registries throw.
        REGISTRY.add(key.identifier(), registry);
        return registry;
    }
}
