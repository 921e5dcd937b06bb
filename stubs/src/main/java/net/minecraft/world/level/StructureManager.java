// Stand-in for the game's level structure manager: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Reads and writes the structure starts and references that chunks keep. */
public class StructureManager {
    /** Keeps the start of a structure in the chunk. */
    public void setStartForStructure(SectionPos section, Structure structure, StructureStart start, ChunkAccess chunk) {
        chunk.setStartForStructure(structure, start);
    }

    /** Notes in the chunk that a start in the chunk at {@code reference} (a packed chunk position) reaches it. */
    public void addReferenceForStructure(SectionPos section, Structure structure, long reference, ChunkAccess chunk) {
        chunk.addReferenceForStructure(structure, reference);
    }
}
