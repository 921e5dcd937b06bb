// Stand-in for the game's chunk: the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16 by 16 column of the level: the blocks set in it (unset blocks come from the generator's flat
 * terrain, the same in every column), its block entities, the structures that start in it and the
 * starts that reach it. Its sections are views of its blocks, 16 layers each.
 */
public class ChunkAccess implements LevelHeightAccessor {
    private final ChunkPos pos;
    private final LevelHeightAccessor heightAccessor;
    private final NoiseColumn terrain;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<Structure, StructureStart> starts = new ConcurrentHashMap<>();
    private final Map<Structure, LongSet> references = new ConcurrentHashMap<>();
    private final LevelChunkSection[] sections;
    /** The block entities, by position. */
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();

    public ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, NoiseColumn terrain) {
        this.pos = pos;
        this.heightAccessor = heightAccessor;
        this.terrain = terrain;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, (heightAccessor.getMinY() >> 4) + i);
        }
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

    /** The fluid at a position of this chunk. */
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block of this chunk and gives the block it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, 3);
    }

    /** Sets a block of this chunk and gives the block it replaced; the update flags do not matter here. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        // Stored at any height in this stub; the game ignores a set outside the build height and
        // gives back void air.
        blocks.put(pos.asLong(), state);
        return old;
    }

    /** The block entity at a position of this chunk, null when there is none. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Keeps a block entity at its position, replacing the one there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** Drops the block entity at a position. */
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Makes the block entity that saved data with a type id and a position describes, over the block there. */
    public void setBlockEntityNbt(CompoundTag tag) {
        BlockPos at = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
        // Loaded at once here; the game's proto chunk keeps the tag until the chunk is loaded.
        BlockEntity blockEntity = BlockEntity.loadStatic(at, getBlockState(at), tag,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        if (blockEntity != null) {
            setBlockEntity(blockEntity);
        }
    }

    /** Notes a block that the game would settle after generation; the stand-in settles nothing. */
    public void markPosForPostprocessing(BlockPos pos) {
    }

    /** The sections, lowest first. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** The section at an index from the bottom. */
    public LevelChunkSection getSection(int index) {
        return sections[index];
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
