// Stand-in for the game's loaded chunk: the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chunk of a level. Setting a block keeps its block entity in step: a new block with one gets a new block
 * entity, the same block keeps its block entity, any other block drops it.
 */
public class LevelChunk extends ChunkAccess {
    private final ServerLevel level;

    public LevelChunk(ServerLevel level, ChunkPos pos, NoiseColumn terrain) {
        super(pos, level, terrain);
        this.level = level;
    }

    /** The block entities of the chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        BlockState old = super.setBlockState(pos, state, flags);
        BlockPos at = pos.immutable();
        if (old.hasBlockEntity() && !old.is(state.getBlock())) {
            removeBlockEntity(at);
        }
        if (state.hasBlockEntity()) {
            BlockEntity kept = blockEntities.get(at);
            if (kept == null) {
                createBlockEntity(at, state);
            } else {
                kept.setBlockState(state);
            }
        }
        return old;
    }

    /** The block entity at a position, made now when the block there should have one and has none. */
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity == null) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) {
                blockEntity = createBlockEntity(pos.immutable(), state);
            }
        }
        return blockEntity;
    }

    /** Keeps a block entity in this level at its position, when the block there has block entities. */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        if (getBlockState(blockEntity.getBlockPos()).hasBlockEntity()) {
            blockEntity.setLevel(level);
            super.setBlockEntity(blockEntity);
        }
    }

    @Override
    public void setBlockEntityNbt(CompoundTag tag) {
        BlockPos at = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
        // Loaded into the block entity at once; the game's chunk keeps the tag pending until the
        // block entity is asked for.
        BlockEntity blockEntity = getBlockEntity(at);
        if (blockEntity != null) {
            blockEntity.loadWithComponents(tag, level.registryAccess());
        }
    }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        BlockEntity created = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
        if (created != null) {
            setBlockEntity(created);
        }
        return created;
    }
}
