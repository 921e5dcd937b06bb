// Stand-in for the game's server chunk cache: the members this project calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The chunks of a server level, generated when first asked for: a chunk gets its structure starts when
 * created; a full chunk also gets the starts of the chunks within 8, its references, and its structure parts.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();
    private final Set<Long> full = ConcurrentHashMap.newKeySet();
    @Nullable
    private ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    /** The generator of the level. */
    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The level's noise. */
    public RandomState randomState() {
        return randomState;
    }

    /** The seed, noise and structure sets of the level, read from its registries on first use. */
    public synchronized ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) {
            generatorState = ChunkGeneratorStructureState.createForNormal(randomState, level.getSeed(),
                    generator.getBiomeSource(), level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET));
        }
        return generatorState;
    }

    /** Whether the chunk is generated in full. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return full.contains(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The chunk, generated at least to the status. */
    public synchronized ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        ChunkAccess chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new ChunkAccess(new ChunkPos(chunkX, chunkZ), level,
                    generator.getBaseColumn(chunkX << 4, chunkZ << 4, level, randomState));
            chunks.put(key, chunk);
            generator.createStructures(level.registryAccess(), getGeneratorState(), level.structureManager(), chunk,
                    level.getStructureManager(), level.dimension());
        }
        if (status == ChunkStatus.FULL && full.add(key)) {
            for (int x = chunkX - 8; x <= chunkX + 8; x++) {
                for (int z = chunkZ - 8; z <= chunkZ + 8; z++) {
                    getChunk(x, z, ChunkStatus.STRUCTURE_STARTS);
                }
            }
            generator.createReferences(level, level.structureManager(), chunk);
            generator.applyBiomeDecoration(level, chunk, level.structureManager());
        }
        return chunk;
    }
}
