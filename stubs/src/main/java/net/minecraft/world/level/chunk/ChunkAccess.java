// Stand-in for the game's chunk: the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16 by 16 column of the level: the blocks set in it (unset blocks come from the generator's flat
 * terrain, the same in every column), the structures that start in it and the starts that reach it.
 */
public class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final LevelHeightAccessor heightAccessor;
    private final NoiseColumn terrain;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Structure, StructureStart> starts = new ConcurrentHashMap<>();
    private final Map<Structure, LongSet> references = new ConcurrentHashMap<>();

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, NoiseColumn terrain) {
        this.pos = pos;
        this.heightAccessor = heightAccessor;
        this.terrain = terrain;
    }

    /** The chunk's position. */
    public ChunkPos getPos() {
        return pos;
    }

    /** The block at a position of this chunk. */
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : terrain.getBlock(pos.getY());
    }

    /** Sets a block of this chunk and gives the block it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        blocks.put(pos.asLong(), state);
        return old;
    }

    /** The start of a structure in this chunk, or null. */
    @Nullable
    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    /** Keeps the start of a structure in this chunk. */
    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    /** The starts in this chunk by structure. */
    public Map<Structure, StructureStart> getAllStarts() {
        return Map.copyOf(starts);
    }

    /** Notes that the start of a structure in the chunk at {@code reference} (a packed chunk position) reaches this one. */
    public void addReferenceForStructure(Structure structure, long reference) {
        references.computeIfAbsent(structure, key -> new LongOpenHashSet()).add(reference);
    }

    /** The starts reaching this chunk: packed positions of their chunks, by structure. */
    public Map<Structure, LongSet> getAllReferences() {
        return Map.copyOf(references);
    }

    @Override
    public int getMinY() {
        return heightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return heightAccessor.getHeight();
    }
}
