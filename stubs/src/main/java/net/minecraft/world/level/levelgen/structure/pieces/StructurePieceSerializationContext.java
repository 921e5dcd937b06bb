// Stand-in for the game's piece save context: the members this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

/** What saving a structure piece may read; the project's pieces read nothing from it. */
public final class StructurePieceSerializationContext {
}
