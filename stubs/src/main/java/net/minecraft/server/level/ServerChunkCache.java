// Stand-in for the game's server chunk cache: the members this project calls.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The chunks of a server level, generated when first asked for: a chunk gets its structure starts when
 * created; a full chunk also gets the starts of the chunks within 8, its references, and its structure parts.
 * A full chunk is loaded and stays loaded. Asynchronous loads and the loads tickets ask for run at the start
 * of the server's next tick; tickets are kept per chunk until removed.
 */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final Map<Long, ChunkAccess> chunks = new ConcurrentHashMap<>();
    private final Set<Long> full = ConcurrentHashMap.newKeySet();
    private final Map<Long, Set<Ticket>> tickets = new HashMap<>();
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

    /** The loaded full chunk, null when it is not loaded; never loads it. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return hasChunk(chunkX, chunkZ) ? (LevelChunk) chunks.get(ChunkPos.pack(chunkX, chunkZ)) : null;
    }

    /**
     * The chunk at the status, loaded at the start of the server's next tick; without {@code load}, a chunk
     * not yet there by then gives an error result.
     */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int chunkX, int chunkZ, ChunkStatus status,
                                                                     boolean load) {
        CompletableFuture<ChunkResult<ChunkAccess>> future = new CompletableFuture<>();
        // Deferred even when called on the server thread, where the game starts the load at once.
        level.getServer().schedule(() -> {
            try {
                boolean there = status == ChunkStatus.FULL ? hasChunk(chunkX, chunkZ)
                        : chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
                future.complete(load || there ? ChunkResult.of(getChunk(chunkX, chunkZ, status))
                        : ChunkResult.error("Chunk " + chunkX + ", " + chunkZ + " is not loaded"));
            } catch (RuntimeException error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /** Adds a ticket keeping the chunks within the radius loaded; they load at the start of the next tick. */
    public synchronized void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        if (tickets.computeIfAbsent(ChunkPos.pack(pos.x(), pos.z()), key -> new HashSet<>())
                .add(new Ticket(type, radius))) {
            level.getServer().schedule(() -> {
                for (int x = pos.x() - radius; x <= pos.x() + radius; x++) {
                    for (int z = pos.z() - radius; z <= pos.z() + radius; z++) {
                        getChunk(x, z, ChunkStatus.FULL);
                    }
                }
            });
        }
    }

    /** Removes the ticket added with the same type and radius. */
    public synchronized void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long key = ChunkPos.pack(pos.x(), pos.z());
        Set<Ticket> held = tickets.get(key);
        if (held != null && held.remove(new Ticket(type, radius)) && held.isEmpty()) {
            tickets.remove(key);
        }
    }

    /** The chunk, generated at least to the status. */
    public synchronized ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        ChunkAccess chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ),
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

    /** A ticket on a chunk: its type (by identity) and radius. */
    private record Ticket(TicketType type, int radius) {
    }
}
