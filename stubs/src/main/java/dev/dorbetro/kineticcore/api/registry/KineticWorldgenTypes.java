// Stand-in for the platform's world-generation type registration: the members this project calls.
package dev.dorbetro.kineticcore.api.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Registers structure, placement and piece types in the game's built-in registries, at once. */
public final class KineticWorldgenTypes {
    private KineticWorldgenTypes() {
    }

    /** Registers a structure type, which structure files name as their {@code type}. */
    public static <S extends Structure> KineticRegistryHandle<StructureType<S>> structureType(
            Identifier id, Supplier<StructureType<S>> type) {
        return new KineticRegistryHandle<>(Registry.register(BuiltInRegistries.STRUCTURE_TYPE, id, type.get()));
    }

    /** Registers a placement type, which structure set files name as their placement {@code type}. */
    public static <P extends StructurePlacement> KineticRegistryHandle<StructurePlacementType<P>> placementType(
            Identifier id, Supplier<StructurePlacementType<P>> type) {
        return new KineticRegistryHandle<>(Registry.register(BuiltInRegistries.STRUCTURE_PLACEMENT, id, type.get()));
    }

    /** Registers a structure piece type, which loads saved pieces. */
    public static KineticRegistryHandle<StructurePieceType> pieceType(Identifier id, Supplier<StructurePieceType> type) {
        return new KineticRegistryHandle<>(Registry.register(BuiltInRegistries.STRUCTURE_PIECE, id, type.get()));
    }
}
