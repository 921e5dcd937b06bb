// Stand-in for the game's structure pieces builder: the members this project calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces of a structure start. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    /** Adds a piece. */
    public void addPiece(StructurePiece piece) {
        pieces.add(piece);
    }

    /** The pieces added, in order. */
    public List<StructurePiece> build() {
        return List.copyOf(pieces);
    }
}
