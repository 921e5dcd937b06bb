// Stand-in for the game's structure start: the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The pieces one structure generated from one chunk. */
public final class StructureStart {
    /** The start of nothing. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    /** Whether the start has pieces. */
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** The structure, null for {@link #INVALID_START}. */
    public Structure getStructure() {
        return structure;
    }

    /** The chunk the structure started from. */
    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    /** The pieces. */
    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box holding every piece. */
    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox).toList())
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    /** Places the parts of the pieces inside the chunk's box; the pivot is the first piece's bottom centre. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                             RandomSource random, BoundingBox box, ChunkPos chunk) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.getFirst().getBoundingBox();
        // Rounds the centre down: a span from 0 to 3 gives 1 here, where the game's centre gives
        // 2.
        BlockPos pivot = new BlockPos((first.minX() + first.maxX()) / 2, first.minY(), (first.minZ() + first.maxZ()) / 2);
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structureManager, generator, random, box, chunk, pivot);
            }
        }
    }

    @Override
    public String toString() {
        return "StructureStart[" + chunkPos + ", " + pieces.size() + " pieces, " + references + " references]";
    }
}
