// Stand-in for the game's structure placement type: the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A kind of placement, registered under the id a structure set names as its placement {@code type}. */
@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    /** {@code minecraft:random_spread}. */
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD =
            register("random_spread", RandomSpreadStructurePlacement.CODEC);

    /** The codec of the placement's fields. */
    MapCodec<SP> codec();

    /**
     * Only random_spread is registered here; the game also registers concentric_rings.
     */
    private static <SP extends StructurePlacement> StructurePlacementType<SP> register(String name, MapCodec<SP> codec) {
        return Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, Identifier.withDefaultNamespace(name), () -> codec);
    }
}
