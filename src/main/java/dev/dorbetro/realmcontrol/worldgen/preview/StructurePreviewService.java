/*
 * Answers structure preview requests from gamemaster players with an encoded block snapshot, sent
 * as one info packet and then numbered part packets. A request is served from the sample cache,
 * from a project or mega-structure draft, or by sampling the structure's layout on a single
 * background worker. Worker results go back to the game thread through server.execute, where the
 * player is looked up again by UUID and the job's cancelled flag is checked before anything is
 * sent. JOBS keeps one job per player, and storing a new one flags the old one cancelled. CACHE is
 * an access-ordered map, locked on itself and trimmed to 24 entries; forget and clear empty it.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.network.KineticBlobTransfer;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.mega.MegaStructure;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.worldgen.config.StructureGenerationControl;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;

/**
 * Answers structure preview requests: samples a structure's layout (or reads a
 * project draft) on a background worker and streams the resulting
 * {@link KineticBlockSnapshot} to the player who asked, in parts.
 *
 * <p>Each player has at most one generation in flight; a new request cancels
 * the previous one. Every post-sample step checks the job's cancellation
 * before delivering anything.
 */
public final class StructurePreviewService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Maximum number of prepared samples kept in the cache. */
    private static final int CACHED = 24;

    /** Minimum interval between streamed progress updates of one generation. */
    private static final long PROGRESS_INTERVAL_NANOS = 150_000_000L;

    /** Work for the single background worker: requests go to the front, later tasks to the back. */
    private static final LinkedBlockingDeque<Runnable> QUEUE = new LinkedBlockingDeque<>();

    /** Prepared samples by "id#variant", least recently used first. */
    private static final Map<String, Prepared> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * The one in-flight generation per player. A new request replaces the old
     * one.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();

    static {
        // One low-priority daemon worker drains the queue; a failing task does not stop it.
        Thread worker = new Thread(() -> {
            // takeFirst blocks until work arrives, and an interrupt ends the worker. Requests are
            // pushed to the front, so the newest request runs before older requests and before
            // tasks queued with later.
            while (true) {
                Runnable task;
                try {
                    task = QUEUE.takeFirst();
                } catch (InterruptedException e) {
                    return;
                }
                // Runtime and linkage failures are logged and the loop goes on to the next task.
                try {
                    task.run();
                } catch (RuntimeException | LinkageError e) {
                    LOGGER.warn("Structure preview task failed", e);
                }
            }
        }, "RealmControl structure preview");
        // As a daemon, the worker does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * The info packet holds the request id of whichever request built the entry, so send rebuilds
     * it with the current id. The parts are the encoded snapshot split into pieces of at most
     * 524288 bytes.
     */
    private record Prepared(WorldGenNetwork.StructurePreviewInfoPacket info, List<byte[]> parts) {}

    /**
     * Jobs are compared by identity. JOBS.remove(uuid, job) removes only this exact job, so a job
     * that finishes late cannot evict a newer one.
     */
    private static final class Job {
        final int requestId;
        /**
         * Placement-mode jobs bind to the connection that asked, so a player who
         * reconnects mid-generation does not receive the previous session's
         * block list. {@code null} means preview-only.
         */
        @Nullable
        final Object placementConnection;
        /**
         * Volatile because the game thread sets it while the worker reads it between steps.
         */
        volatile boolean cancelled;

        Job(int requestId, @Nullable Object placementConnection) {
            this.requestId = requestId;
            this.placementConnection = placementConnection;
        }
    }

    /**
     * Cancels only a placement job that is still current, is on this same connection and has this
     * request id. The conditional remove makes sure a job that replaced it after the get is not
     * cancelled. Preview-only jobs are never cancelled here.
     */
    public static void cancelPlacement(ServerPlayer player, int requestId) {
        Job job = JOBS.get(player.getUUID());
        if (job != null && job.placementConnection != null && job.placementConnection == player.connection
                && job.requestId == requestId && JOBS.remove(player.getUUID(), job)) {
            job.cancelled = true;
        }
    }

    /**
     * Cancels the current placement job for this connection whatever its request id, by passing
     * the job's own id.
     */
    public static void leavePlacementWorld(ServerPlayer player) {
        Job job = JOBS.get(player.getUUID());
        if (job != null && job.placementConnection != null && job.placementConnection == player.connection) {
            cancelPlacement(player, job.requestId);
        }
    }

    private StructurePreviewService() {}

    public static void request(ServerPlayer player, int requestId, String structureId, int variant) {
        // Sampling is a gamemaster tool, not something a survival client may ask for.
        if (!player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS))) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        // Example: structure "minecraft:igloo" with variant 3 gives the key "minecraft:igloo#3".
        String key = structureId + "#" + variant;
        boolean placement = ProjectPreview.isPlacement(structureId, variant);
        Prepared cached;
        // Even get reorders an access-ordered LinkedHashMap, so reads also take the lock.
        // Placement requests never read the cache.
        synchronized (CACHE) {
            cached = placement ? null : CACHE.get(key);
        }
        Job job = new Job(requestId, placement ? player.connection : null);
        // The replaced job is flagged so its queued task exits early, and any delivery it has
        // already posted is skipped.
        Job previous = JOBS.put(player.getUUID(), job);
        if (previous != null) {
            previous.cancelled = true;
        }
        // A cache hit is answered at once on the calling thread. The new job stays in JOBS and so
        // still replaces earlier work.
        if (cached != null) {
            send(player, requestId, cached);
            return;
        }
        // Custom projects are read from their draft file, not sampled.
        if (structureId.startsWith(ProjectPreview.PREFIX)) {
            // Placement requests pass a null key, so keep returns their result without caching it.
            requestProject(server, player.getUUID(), requestId, structureId, placement ? null : key, job, placement);
            return;
        }
        Holder.Reference<Structure> structure = structure(server, structureId);
        if (structure == null) {
            fail(player, requestId, KineticI18n.translatable("gui.realmcontrol.worldgen.preview.unknown"));
            return;
        }
        // Mega structures are previewed from their stored draft through the project pipeline.
        if (structure.value() instanceof MegaStructure) {
            if (ProjectStore.exists(structureId)) {
                // The draft is read through the prefixed id, so the info packet names the prefixed
                // id, while the result is cached under the plain "id#variant" key.
                requestProject(server, player.getUUID(), requestId, ProjectPreview.PREFIX + structureId, key, job, true);
            } else {
                fail(player, requestId, KineticI18n.translatable("gui.realmcontrol.worldgen.preview.mega_no_draft"));
            }
            return;
        }
        // The level is resolved here, before the task is queued.
        ServerLevel level = levelFor(server, structureId);
        UUID owner = player.getUUID();
        QUEUE.addFirst(() -> {
            if (job.cancelled) {
                return;
            }
            // A one-element array lets the lambda keep the time of the last update. Only the
            // worker touches it. A callback within 150 ms of the last update that was sent is
            // dropped, so updates sent at t allow the next one only at t+150 ms or later.
            long[] lastSent = {0L};
            try {
                StructureSampler.Sample sample = StructureSampler.sample(level, structure, variant,
                    share -> {
                        long now = System.nanoTime();
                        if (now - lastSent[0] < PROGRESS_INTERVAL_NANOS) {
                            return;
                        }
                        lastSent[0] = now;
                        server.execute(() -> progress(server, owner, requestId, share));
                    }, () -> job.cancelled);
                // A cancelled sample can also come back null, so cancellation is checked first to
                // avoid reporting "no layout" for a replaced request.
                if (job.cancelled) {
                    return;
                }
                if (sample == null) {
                    server.execute(() -> failFor(server, owner, requestId,
                        KineticI18n.translatable("gui.realmcontrol.worldgen.preview.no_layout")));
                    return;
                }
                // Encoding and splitting happen here on the worker, not on the game thread.
                Prepared prepared = keep(key, requestId, structureId, sample);
                server.execute(() -> {
                    // The player may have left while sampling ran, so they are found again by
                    // UUID. Delivery is skipped if the job was cancelled in the meantime.
                    ServerPlayer target = server.getPlayerList().getPlayer(owner);
                    if (target != null && !job.cancelled) {
                        send(target, requestId, prepared);
                    }
                });
                // The default variant's sample doubles as the thumbnail source.
                if (variant == 0) {
                    StructureThumbnailService.offer(server, owner, structureId, sample.snapshot());
                }
            } catch (RuntimeException | LinkageError e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                server.execute(() -> failFor(server, owner, requestId,
                    KineticI18n.translatable("gui.realmcontrol.worldgen.preview.failed", String.valueOf(e.getMessage()))));
            }
        });
    }

    /**
     * Reads a draft instead of sampling. A missing draft ends as "unknown",
     * a read failure as "failed".
     */
    private static void requestProject(MinecraftServer server, UUID owner, int requestId, String structureId,
                                       String key, Job job, boolean generated) {
        // The mega-structure path adds the prefix, so id is always the plain structure or project
        // id here.
        String id = structureId.substring(ProjectPreview.PREFIX.length());
        QUEUE.addFirst(() -> {
            if (job.cancelled) {
                return;
            }
            long[] lastSent = {0L};
            try {
                ProjectPreview.Result result = ProjectPreview.read(id,
                    share -> {
                        long now = System.nanoTime();
                        if (now - lastSent[0] < PROGRESS_INTERVAL_NANOS) {
                            return;
                        }
                        lastSent[0] = now;
                        server.execute(() -> {
                            if (!job.cancelled) {
                                progress(server, owner, requestId, share);
                            }
                        });
                    }, () -> job.cancelled, generated, key == null);
                if (job.cancelled) {
                    return;
                }
                if (result == null) {
                    finishProject(server, owner, job, target -> fail(target, requestId,
                        KineticI18n.translatable("gui.realmcontrol.worldgen.preview.unknown")));
                    return;
                }
                // The draft result is wrapped as a sample: its tile count fills the pieces slot
                // and failedChunks is 0.
                Prepared prepared = keep(key, requestId, structureId, new StructureSampler.Sample(
                    result.snapshot(), result.missing(), result.tiles(), result.sizeX(), result.sizeY(), result.sizeZ(), 0));
                finishProject(server, owner, job, target -> send(target, requestId, prepared));
            } catch (IOException | RuntimeException | LinkageError e) {
                LOGGER.warn("Preview of structure project {} failed", id, e);
                finishProject(server, owner, job, target -> fail(target, requestId,
                    KineticI18n.translatable("gui.realmcontrol.worldgen.preview.failed", String.valueOf(e.getMessage()))));
            }
        });
    }

    /**
     * Settles a project generation on the game thread: only a job still current
     * and only a player still on the asking connection are served.
     */
    private static void finishProject(MinecraftServer server, UUID owner, Job job, Consumer<ServerPlayer> deliver) {
        // Runs on the game thread so that JOBS and the player list are read where packets are
        // sent.
        server.execute(() -> {
            ServerPlayer target = server.getPlayerList().getPlayer(owner);
            // A finished placement job leaves JOBS, but only if it is still the current job.
            // Preview-only jobs stay until they are replaced or cleared.
            if (job.placementConnection != null) {
                JOBS.remove(owner, job);
            }
            if (!job.cancelled && target != null
                    && (job.placementConnection == null || target.connection == job.placementConnection)) {
                deliver.accept(target);
            }
        });
    }

    /**
     * Drops one structure's cached samples, so the next request re-derives
     * rather than serving stale bytes.
     */
    public static void forget(String structureId) {
        synchronized (CACHE) {
            // The separator is part of the match. forget("minecraft:igloo") drops
            // "minecraft:igloo#0" and "minecraft:igloo#5" but keeps "minecraft:igloo_big#0". Keys
            // with '@' after the id are dropped as well.
            CACHE.keySet().removeIf(key -> key.startsWith(structureId + "#") || key.startsWith(structureId + "@"));
        }
    }

    /** Queues behind every pending preview. */
    static void later(Runnable task) {
        // Tasks queued here run on the same worker, so they never overlap a sample. A request that
        // arrives after them still runs first.
        QUEUE.addLast(task);
    }

    /**
     * The snapshot a structure's thumbnail is made of: the draft for projects and
     * mega structures, otherwise the default variant's sample, which is also
     * cached for later previews.
     */
    static @Nullable KineticBlockSnapshot sampleForThumbnail(MinecraftServer server, String structureId,
                                                             BooleanSupplier cancelled) {
        // Runs synchronously on the caller's thread and discards progress. Failures are logged at
        // debug level and give null.
        if (structureId.startsWith(ProjectPreview.PREFIX)) {
            try {
                ProjectPreview.Result draft = ProjectPreview.read(
                    structureId.substring(ProjectPreview.PREFIX.length()), share -> {}, cancelled, true);
                return draft == null ? null : draft.snapshot();
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Thumbnail of draft {} failed", structureId, e);
                return null;
            }
        }
        Holder.Reference<Structure> structure = structure(server, structureId);
        if (structure == null) {
            return null;
        }
        if (structure.value() instanceof MegaStructure) {
            try {
                // Mega structures are read by their plain id, without the prefix.
                ProjectPreview.Result draft = ProjectPreview.read(structureId, share -> {}, cancelled, true);
                return draft == null ? null : draft.snapshot();
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Thumbnail of mega structure {} failed", structureId, e);
                return null;
            }
        }
        try {
            // Always samples variant 0, the variant the request path also offers as the thumbnail
            // source.
            StructureSampler.Sample sample = StructureSampler.sample(levelFor(server, structureId),
                structure, 0, share -> {}, cancelled);
            if (sample == null) {
                return null;
            }
            String key = structureId + "#0";
            boolean known;
            // The lock is released between this check and keep. An entry that already exists is
            // not overwritten, and containsKey does not change the access order.
            synchronized (CACHE) {
                known = CACHE.containsKey(key);
            }
            if (!known) {
                // Request id 0 does no harm because send rewrites it for every answer.
                keep(key, 0, structureId, sample);
            }
            return sample.snapshot();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.debug("Thumbnail sample of {} failed", structureId, e);
            return null;
        }
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
        // Every job is flagged before the map is emptied, so queued tasks and posted deliveries
        // still see the cancellation. Queued tasks are not removed.
        JOBS.values().forEach(job -> job.cancelled = true);
        JOBS.clear();
    }

    private static Prepared keep(String key, int requestId, String requestedId, StructureSampler.Sample sample) {
        byte[] encoded = sample.snapshot().encode();
        List<byte[]> parts = KineticBlobTransfer.split(encoded, 524288);
        Prepared prepared = new Prepared(new WorldGenNetwork.StructurePreviewInfoPacket(
            requestId, requestedId, sample.pieces(), sample.sizeX(), sample.sizeY(), sample.sizeZ(), sample.missing(),
            parts.size(), sample.failedChunks()), parts);
        // A null key marks placement output, which request never caches.
        if (key == null) {
            return prepared; // placement samples are handed over, never kept
        }
        synchronized (CACHE) {
            CACHE.put(key, prepared);
            // Iteration of an access-ordered map starts at the least recently used entry. With 24
            // entries, putting a 25th removes the eldest and leaves 24.
            while (CACHE.size() > CACHED) {
                CACHE.remove(CACHE.keySet().iterator().next());
            }
        }
        return prepared;
    }

    static @Nullable Holder.Reference<Structure> structure(MinecraftServer server, String structureId) {
        // tryParse gives null for a malformed id, and registry.get gives empty for an unregistered
        // one. Both end as null.
        Identifier id = Identifier.tryParse(structureId);
        Registry<Structure> registry = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        return id == null ? null : registry.get(ResourceKey.create(Registries.STRUCTURE, id)).orElse(null);
    }

    /** The first loaded dimension the structure generates in, otherwise the overworld. */
    static ServerLevel levelFor(MinecraftServer server, String structureId) {
        // Ids that do not parse and dimensions that are not loaded are skipped.
        for (String dimension : StructureGenerationControl.getStructureDimensions(server, structureId)) {
            Identifier id = Identifier.tryParse(dimension);
            ServerLevel level = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level != null) {
                return level;
            }
        }
        return server.getLevel(Level.OVERWORLD);
    }

    /** A fresh metadata packet every time: the request id differs between answers. */
    private static void send(ServerPlayer player, int requestId, Prepared prepared) {
        WorldGenNetwork.StructurePreviewInfoPacket info = prepared.info();
        // Every field except the request id is copied, so one cached entry can answer any later
        // request.
        WorldGenNetwork.CHANNEL.sendToPlayer(player, new WorldGenNetwork.StructurePreviewInfoPacket(requestId,
            info.structureId(), info.pieces(), info.sizeX(), info.sizeY(), info.sizeZ(), info.missing(),
            info.parts(), info.failedChunks()));
        List<byte[]> parts = prepared.parts();
        // Parts carry their index and the total count, so the receiver can reassemble them and
        // tell when it has all of them.
        for (int i = 0; i < parts.size(); i++) {
            WorldGenNetwork.CHANNEL.sendToPlayer(player,
                new WorldGenNetwork.StructurePreviewPartPacket(requestId, i, parts.size(), parts.get(i)));
        }
    }

    private static void progress(MinecraftServer server, UUID owner, int requestId, float share) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            // A null reason marks this as a progress update. Players who are offline get nothing.
            WorldGenNetwork.CHANNEL.sendToPlayer(player, new WorldGenNetwork.StructurePreviewStatusPacket(requestId, share, null));
        }
    }

    private static void fail(ServerPlayer player, int requestId, Component reason) {
        // A failure is a status packet with share 0 and a reason.
        WorldGenNetwork.CHANNEL.sendToPlayer(player, new WorldGenNetwork.StructurePreviewStatusPacket(requestId, 0.0F, reason));
    }

    /**
     * Worker-side failures use the UUID, because the player who asked may have disconnected.
     */
    private static void failFor(MinecraftServer server, UUID owner, int requestId, Component reason) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            fail(player, requestId, reason);
        }
    }
}
