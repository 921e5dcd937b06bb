// Stand-in for the game's structure piece type: the members this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A kind of structure piece, registered under an id, that loads saved pieces. */
public interface StructurePieceType {
    /** The piece a saved tag holds. */
    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);

    /** A piece type whose loading needs only the tag. */
    @FunctionalInterface
    interface ContextlessType extends StructurePieceType {
        /** The piece a saved tag holds. */
        StructurePiece load(CompoundTag tag);

        @Override
        default StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) {
            return load(tag);
        }
    }
}
