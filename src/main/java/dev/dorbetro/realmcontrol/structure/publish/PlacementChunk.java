package dev.dorbetro.realmcontrol.structure.publish;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The one chunk a permanent placement writes into. It is held by a ticket while in use and loaded
 * asynchronously when it is not loaded yet, so the tick thread never waits for chunk generation.
 * Used on the tick thread only.
 */
final class PlacementChunk implements AutoCloseable {
    private static final TicketType TICKET = new TicketType(0L, 10);

    private final ServerLevel level;
    @Nullable private ChunkPos held;
    @Nullable private CompletableFuture<ChunkResult<ChunkAccess>> loading;
    private boolean closed;

    PlacementChunk(ServerLevel level) {
        this.level = level;
    }

    /**
     * The chunk once it is loaded and ticketed, or null while its load is pending. The first call for a
     * chunk adds the ticket and starts the load; later calls for the same chunk add nothing. Asking for
     * another chunk releases the one held first.
     *
     * @throws IllegalStateException when the chunk could not be loaded, or after {@link #close()}
     */
    @Nullable
    LevelChunk ready(int chunkX, int chunkZ) {
        if (closed) {
            throw new IllegalStateException("Placement chunk already closed");
        }
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // ChunkPos.equals is false for a null held, so the first call always adds the ticket.
        if (!pos.equals(held)) {
            release();
            // Radius 0 tickets only this chunk. The ticket goes on before the load starts, so the
            // chunk stays loaded once the future completes.
            level.getChunkSource().addTicketWithRadius(TICKET, pos, 0);
            held = pos;
        }
        // Returns only a chunk that is already fully loaded, without waiting.
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (chunk != null) {
            // A chunk found loaded makes any pending future unneeded. Forgetting it here means a
            // later miss starts a fresh load.
            loading = null;
            return chunk;
        }
        if (loading == null) {
            // The load starts once and is polled on later calls. Null tells the caller to try
            // again on a later tick rather than block the tick thread.
            loading = level.getChunkSource().getChunkFuture(chunkX, chunkZ, ChunkStatus.FULL, true);
            return null;
        }
        if (!loading.isDone()) {
            return null;
        }
        // A finished load that still left no loaded full chunk is a failure; the job reports it.
        ChunkAccess loaded = loading.join().orElse(null);
        // Cleared before the check, so after a failure the next call for the same chunk starts a
        // fresh load rather than rethrowing.
        loading = null;
        if (loaded instanceof LevelChunk full) {
            return full;
        }
        throw new IllegalStateException("Unable to load chunk " + chunkX + ", " + chunkZ);
    }

    /** Drops the ticket of the held chunk and forgets its pending load. */
    void release() {
        if (held != null) {
            level.getChunkSource().removeTicketWithRadius(TICKET, held, 0);
            held = null;
        }
        if (loading != null) {
            // cancel(false) does not interrupt the load: it may still finish, but its result is no
            // longer read.
            loading.cancel(false);
            loading = null;
        }
    }

    /** Releases the held chunk; later calls to {@link #ready} fail. Closing twice does nothing more. */
    @Override
    public void close() {
        release();
        closed = true;
    }
}
