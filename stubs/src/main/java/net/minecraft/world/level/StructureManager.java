// Stand-in for the game's level structure manager: the members this project calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Reads and writes the structure starts and references that the chunks of a level keep. */
public class StructureManager {
    private final WorldGenLevel level;

    public StructureManager(WorldGenLevel level) {
        this.level = level;
    }

    /** The valid starts that reach the chunk, of the structures the predicate keeps; generates the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
        List<StructureStart> starts = new ArrayList<>();
        // This stub asks for the chunk at FULL status, where the game needs only
        // STRUCTURE_REFERENCES, and gives a changeable list, where the game's is immutable.
        Map<Structure, LongSet> references = level.getChunk(pos.x(), pos.z(), ChunkStatus.FULL).getAllReferences();
        for (Map.Entry<Structure, LongSet> reference : references.entrySet()) {
            if (!predicate.test(reference.getKey())) {
                continue;
            }
            for (long packed : reference.getValue()) {
                ChunkPos from = ChunkPos.unpack(packed);
                StructureStart start = level.getChunk(from.x(), from.z(), ChunkStatus.STRUCTURE_STARTS)
                        .getStartForStructure(reference.getKey());
                if (start != null && start.isValid()) {
                    starts.add(start);
                }
            }
        }
        return starts;
    }

    /** Keeps the start of a structure in the chunk. */
    public void setStartForStructure(SectionPos section, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    /** Notes in the chunk that a start in the chunk at {@code reference} (a packed chunk position) reaches it. */
    public void addReferenceForStructure(SectionPos section, Structure structure, long reference, ChunkAccess chunk) {
        chunk.addReferenceForStructure(structure, reference);
    }
}
