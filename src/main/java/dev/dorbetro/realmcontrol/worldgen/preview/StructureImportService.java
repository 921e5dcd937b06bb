/*
 * Imports a generated registered structure as a new Structure Editor draft. request validates the
 * player and arguments on the calling thread, registers one Job per player in JOBS and queues
 * prepare on the single worker thread. prepare samples the structure, builds the StructureProject,
 * copies blocks and entities through copy and stages the draft. deliver then hops to the server
 * thread, where the job is removed, the staged draft committed and the completion called. stop
 * abandons a server's jobs, so their pending deliveries return without calling completion.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.mega.MegaStructure;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.ImportedStructureDraft;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;

/**
 * Creates a Structure Editor draft from a generated registered structure.
 * <p>
 * Generation and copying run on a background worker; the staged draft is
 * activated on the server thread.
 */
public final class StructureImportService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by owner UUID, so each player has at most one job in flight. Removal uses remove(key,
     * job) so a finished job never removes a newer one for the same player.
     */
    private static final ConcurrentHashMap<UUID, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * One thread with a queue of four allows one running import plus four waiting; a further
     * request is rejected and reported as busy.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            work -> {
                Thread thread = new Thread(work, "RealmControl registered structure import");
                // Daemon, so a running import does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * On every path here exactly one side is set: project on success, error on failure.
     */
    public record Result(@Nullable StructureProject project, @Nullable Component error) {}

    private static final class Job {
        final MinecraftServer server;
        final UUID owner;
        final Consumer<Result> completion;
        /**
         * Hands the staged draft from the worker to the server thread; getAndSet(null) on both
         * sides lets only one of abandon or deliver close or commit it.
         */
        final AtomicReference<ImportedStructureDraft.Staged> staged = new AtomicReference<>();
        volatile boolean cancelled;

        private Job(MinecraftServer server, UUID owner, Consumer<Result> completion) {
            this.server = server;
            this.owner = owner;
            this.completion = completion;
        }

        /**
         * Sets the flag before taking the staged draft, so a worker that stages afterwards sees
         * cancelled and abandons the draft itself.
         */
        void abandon() {
            cancelled = true;
            ImportedStructureDraft.Staged pending = staged.getAndSet(null);
            if (pending != null) pending.close();
        }
    }

    private StructureImportService() {}

    /**
     * Each check that fails calls completion at once and returns; the job is registered only after
     * all of them pass.
     */
    public static void request(ServerPlayer player, String structureId, int variant,
                               String draftId, Consumer<Result> completion) {
        if (!StructureEditorModule.allowed(player)) {
            completion.accept(failure("permission"));
            return;
        }
        if (!StructureProject.validId(draftId)) {
            completion.accept(new Result(null,
                    KineticI18n.translatable("msg.realmcontrol.structure.project.bad_id", draftId)));
            return;
        }
        if (variant < 0 || variant > StructureSampler.MAX_VARIANT) {
            completion.accept(failure("variant"));
            return;
        }
        if (ProjectStore.exists(draftId)) {
            completion.accept(failure("exists", draftId));
            return;
        }
        MinecraftServer server = player.level().getServer();
        var structure = StructurePreviewService.structure(server, structureId);
        if (structure == null) {
            completion.accept(new Result(null,
                    KineticI18n.translatable("gui.realmcontrol.worldgen.preview.unknown")));
            return;
        }
        if (structure.value() instanceof MegaStructure) {
            completion.accept(failure("mega"));
            return;
        }
        ServerLevel level = StructurePreviewService.levelFor(server, structureId);
        if (level == null) {
            completion.accept(failure("pieces"));
            return;
        }
        Job job = new Job(server, player.getUUID(), completion);
        // A second request while the player's job is still registered fails as busy.
        if (JOBS.putIfAbsent(job.owner, job) != null) {
            completion.accept(failure("busy"));
            return;
        }
        try {
            // The started message is sent only once the worker has accepted the task.
            WORKER.execute(() -> prepare(job, level, structure, structureId, variant, draftId));
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.import.started", structureId), true);
        } catch (RejectedExecutionException ignored) {
            // Undoes the registration so the player is not left marked busy.
            JOBS.remove(job.owner, job);
            completion.accept(failure("busy"));
        }
    }

    public static void stop(MinecraftServer server) {
        JOBS.values().removeIf(job -> {
            if (job.server != server) return false;
            job.abandon();
            return true;
        });
    }

    private static void prepare(Job job, ServerLevel level,
                                Holder.Reference<Structure> structure, String structureId,
                                int variant, String draftId) {
        // Covers a job that was abandoned while it waited in the queue.
        if (job.cancelled) return;
        // The 45-second budget starts when the worker picks the job up, not when it was queued;
        // comparing the difference with zero keeps the check correct if nanoTime wraps.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
        BooleanSupplier cancelled = () -> job.cancelled || System.nanoTime() - deadline >= 0;
        try {
            StructureSampler.Capture capture = StructureSampler.capture(level, structure, variant,
                    ignored -> {}, cancelled, true);
            // Checked again after sampling so a capture cut short by cancellation or the deadline
            // is not treated as a result.
            if (cancelled.getAsBoolean()) throw new CancellationException();
            if (capture == null) {
                deliver(job, new Result(null,
                        KineticI18n.translatable("gui.realmcontrol.worldgen.preview.no_layout")), draftId);
                return;
            }
            StructureProject project = new StructureProject();
            project.id = draftId;
            project.name = draftId;
            project.sourceStructure = structure.key().identifier().toString();
            project.sourceVariant = variant;
            project.dimension = level.dimension().identifier().toString();
            project.generation.dimensions.set(0, project.dimension);
            // floorMod keeps the salt in 0 to 999,999,999 even for a negative hash; a hash of -7
            // gives 999,999,993.
            project.generation.salt = Math.floorMod(draftId.hashCode(), 1_000_000_000);
            project.createdVersion = minecraftVersion();
            project.dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
            project.scannedAt = System.currentTimeMillis();
            ImportedStructureDraft output = copy(level, capture.level(), project, cancelled);
            // If stop ran while staging, job.cancelled is already set and abandon closes the draft
            // that was just stored.
            job.staged.set(output.stage(cancelled));
            if (job.cancelled) job.abandon();
            else deliver(job, new Result(project, null), draftId);
        } catch (CancellationException ignored) {
            // Reports a timeout only when the deadline caused the cancellation; an abandoned job
            // ends silently.
            if (!job.cancelled) deliver(job, failure("timeout"), draftId);
        } catch (StructureSampler.ImportFailure e) {
            deliver(job, failure(e.reason), draftId);
        } catch (IOException | RuntimeException | LinkageError e) {
            LOGGER.warn("Could not import {} variant {} as {}", structureId, variant, draftId, e);
            deliver(job, failure("failed"), draftId);
        }
    }

    /**
     * Makes one pass over the written blocks for the bounds of the non-air blocks, extends them
     * with the entities, then copies blocks and entities with coordinates relative to the minimum
     * corner.
     */
    private static ImportedStructureDraft copy(ServerLevel level, CaptureLevel captured,
                                               StructureProject project, BooleanSupplier cancelled) {
        Bounds bounds = new Bounds();
        for (var entry : captured.written().long2ObjectEntrySet()) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            long pos = entry.getLongKey();
            if (!entry.getValue().isAir()) {
                bounds.include(BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));
            }
        }
        // minX still at its start value means no non-air block was found; entities are added later
        // and cannot save an empty capture.
        if (bounds.minX == Integer.MAX_VALUE) {
            throw new StructureSampler.ImportFailure("empty");
        }
        Set<Entity> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : captured.entities()) {
            // Passengers are not collected on their own.
            if (entity.isPassenger()) continue;
            // Any player, entity type that cannot be serialized or non-finite position fails the
            // whole import rather than dropping the entity.
            if (entity instanceof Player || !entity.getType().canSerialize()
                    || !Double.isFinite(entity.getX()) || !Double.isFinite(entity.getY())
                    || !Double.isFinite(entity.getZ())) {
                throw new StructureSampler.ImportFailure("pieces");
            }
            entities.add(entity);
            BlockPos pos = entity.blockPosition();
            bounds.include(pos.getX(), pos.getY(), pos.getZ());
        }
        BlockPos min = new BlockPos(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos max = new BlockPos(bounds.maxX, bounds.maxY, bounds.maxZ);
        StructureSampler.checkImportBounds(min, max, level);
        // Bounds are inclusive, so min 10 and max 14 on an axis give a size of 5.
        project.size = new int[]{max.getX() - min.getX() + 1,
                max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1};
        if ("mega".equals(project.tier())) {
            project.tileSize = 32;
            // With a megaSeparation() of 10 this gives separation 14 and spacing 38.
            project.generation.separation = project.megaSeparation() + 4;
            project.generation.spacing = project.generation.separation + 24;
        }
        ImportedStructureDraft draft = new ImportedStructureDraft(project);
        // Identity keys mean each distinct BlockState instance is serialized once and its string
        // reused for every block with that state.
        IdentityHashMap<BlockState, String> palette = new IdentityHashMap<>();
        for (var entry : captured.written().long2ObjectEntrySet()) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            BlockState state = entry.getValue();
            if (state.isAir()) continue;
            BlockPos pos = BlockPos.of(entry.getLongKey());
            // Offsets are never negative because min was taken over every non-air block.
            int x = pos.getX() - min.getX();
            int y = pos.getY() - min.getY();
            int z = pos.getZ() - min.getZ();
            draft.putBlock(x, y, z, palette.computeIfAbsent(state, BlockStates::serialize));
            if (!state.hasBlockEntity()) continue;
            BlockEntity blockEntity = captured.blockEntity(pos);
            // A state that has a block entity but no captured one fails the import instead of
            // writing a block without its data.
            if (blockEntity == null) throw new StructureSampler.ImportFailure("pieces");
            CompoundTag data = ScanService.blockEntityTag(
                    blockEntity, level.registryAccess());
            // The absolute position keys are dropped because the draft places the block entity at
            // relative x, y, z.
            data.remove("x");
            data.remove("y");
            data.remove("z");
            draft.putBlockEntity(x, y, z, blockEntity, data);
        }
        for (Entity entity : entities) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            // Entity offsets stay doubles; min comes from floored block positions, so they are
            // never negative.
            draft.putEntity(entity.getX() - min.getX(),
                    entity.getY() - min.getY(), entity.getZ() - min.getZ(),
                    ScanService.entityTag(entity),
                    entity.hasCustomName() ? entity.getCustomName().getString() : "");
        }
        return draft;
    }

    /**
     * Skips scheduling for an abandoned job; the server-thread task checks again because stop can
     * run in between.
     */
    private static void deliver(Job job, Result result, String draftId) {
        if (job.cancelled) return;
        job.server.execute(() -> {
            // try-with-resources closes the staged draft after commit or on any early return; a
            // null resource is simply skipped.
            try (ImportedStructureDraft.Staged staged = job.staged.getAndSet(null)) {
                // Failing remove means stop or a newer flow already dropped this job, so nothing
                // is reported.
                if (!JOBS.remove(job.owner, job) || job.cancelled) return;
                ServerPlayer player = job.server.getPlayerList().getPlayer(job.owner);
                // A player who logged off gets no completion, but the job is already removed and
                // the staged draft closed.
                if (player == null) return;
                // Permission is checked again because it may have changed while the import ran.
                if (!StructureEditorModule.allowed(player)) {
                    job.completion.accept(failure("permission"));
                } else if (staged == null) {
                    job.completion.accept(result);
                } else if (!staged.commit()) {
                    job.completion.accept(failure("exists", draftId));
                } else {
                    job.completion.accept(result);
                }
            } catch (IOException e) {
                LOGGER.warn("Could not activate the imported draft {}", draftId, e);
                job.completion.accept(failure("failed"));
            }
        });
    }

    /**
     * Starts inverted so the first include sets min and max to that point.
     */
    private static final class Bounds {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        void include(int x, int y, int z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }

    /**
     * The code becomes the key suffix, so "busy" selects msg.realmcontrol.structure.import.busy.
     */
    private static Result failure(String code, Object... parameters) {
        return new Result(null, KineticI18n.translatable(
                "msg.realmcontrol.structure.import." + code, parameters));
    }

    /**
     * Stored in project.createdVersion next to the numeric data version.
     */
    private static String minecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }
}
