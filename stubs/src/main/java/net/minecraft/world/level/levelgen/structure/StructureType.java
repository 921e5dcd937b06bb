// Stand-in for the game's structure type: the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/** A kind of structure, registered under the id a structure file names as its {@code type}. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    /** {@code minecraft:jigsaw}, in its plainest form. */
    StructureType<JigsawStructure> JIGSAW = register("jigsaw", JigsawStructure.CODEC);

    /** The codec of the structure's fields. */
    MapCodec<S> codec();

    private static <S extends Structure> StructureType<S> register(String name, MapCodec<S> codec) {
        return Registry.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.withDefaultNamespace(name), () -> codec);
    }
}
