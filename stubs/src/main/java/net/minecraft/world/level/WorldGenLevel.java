// Stand-in for the game's world-generation level view: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** The blocks, block entities, entities and chunks that generation reads and writes. */
public interface WorldGenLevel extends LevelHeightAccessor, BlockGetter, BiomeManager.NoiseBiomeSource {
    /** The level behind this view. */
    ServerLevel getLevel();

    /** The world seed. */
    long getSeed();

    /** The block at a position. */
    BlockState getBlockState(BlockPos pos);

    /** The registries of the world. */
    RegistryAccess registryAccess();

    /** Adds an entity to the world; false when it cannot be added. */
    boolean addFreshEntity(Entity entity);

    /** Sets a block; false when the position is outside the level. */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /** One above the highest block of the column that the heightmap counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    /** Whether the chunk is generated and loaded. */
    boolean hasChunk(int chunkX, int chunkZ);

    /** The generated chunk, generating it when needed. */
    ChunkAccess getChunk(int chunkX, int chunkZ);

    /** The chunk generated at least to the status. */
    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status);
}
