// Stand-in for the game's structure type: the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A kind of structure, registered under the id a structure file names as its {@code type}. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    /** The codec of the structure's fields. */
    MapCodec<S> codec();
}
