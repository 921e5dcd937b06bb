/*
 * Runs one structure placement job at a time from the server tick. There are three kinds of job: a
 * test placement that first saves the affected blocks to disk as an undo snapshot, an undo that
 * restores that snapshot and discards tagged entities, and a permanent placement of an open
 * project draft. The public entry points validate a request, report any rejection to the player,
 * and store the accepted job in the shared static current slot. tick then calls the job's step
 * with a nanosecond deadline until step reports that the job ended. All jobs write blocks through
 * Placer, which walks tiles in X-then-Z order, loads each tile on one background IO thread, and
 * applies one chunk section at a time as a vanilla structure template. The test.json record and
 * the undo folder under the world's realmcontrol/test_placement folder link a test placement to
 * its later undo.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.PlacedDrafts;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.project.Tile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Places a project into the world for testing and undoes it from a saved snapshot of the previous
 * world contents. Also places a draft permanently (generation). Only one job runs at a time, and
 * its work is spread over server ticks.
 */
public final class TestPlacement {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Tag spawned test props carry so undo never has to guess which entities are ours. */
    public static final String ENTITY_TAG = "realmcontrol_test_placement";

    /* Pseudo-phase codes for the progress packets. */
    public static final int PLACING = -2;
    public static final int UNDOING = -3;
    public static final int GENERATING = -4;

    /** Side length of the undo snapshot tiles. */
    private static final int TILE = 64;

    /** Per-tick work budget; halved while the server ticks slowly. */
    private static final long BUDGET_NANOS = 8_000_000L;

    /**
     * Minimum gap between unforced progress packets, 150 ms. A job that steps on every 50 ms tick
     * therefore sends at most about one packet per three ticks.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 150_000_000L;

    // Tile reads and writes run on one background thread.
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon thread, so a pending tile read or write never keeps the JVM alive. Because the
        // executor has a single thread, tile tasks run one at a time in the order they were
        // submitted.
        Thread thread = new Thread(runnable, "RealmControl test placement files");
        thread.setDaemon(true);
        return thread;
    });

    /** The single running job. Touched only on the tick thread. */
    @Nullable private static Job current;
    /**
     * System.nanoTime of the previous tick call. It is zero until the first call, which only
     * records the time and skips the average update.
     */
    private static long lastTick;
    /**
     * Smoothed tick length in milliseconds. It starts at the nominal 50 ms of a server running at
     * 20 ticks per second, so the first budgets use the full 8 ms.
     */
    private static double tickInterval = 50.0;

    private TestPlacement() {}

    /** The placed test, persisted so it can be undone. */
    public record Record(String project, String name, String dimension, BlockPos min, int sizeX, int sizeY, int sizeZ) {
        /**
         * Writes the record as a flat JSON object. fromJson reads back exactly these keys, so the
         * two methods must change together.
         */
        public JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("project", project);
            object.addProperty("name", name);
            object.addProperty("dimension", dimension);
            object.addProperty("x", min.getX());
            object.addProperty("y", min.getY());
            object.addProperty("z", min.getZ());
            object.addProperty("size_x", sizeX);
            object.addProperty("size_y", sizeY);
            object.addProperty("size_z", sizeZ);
            return object;
        }

        /**
         * A missing key gives a null element, and calling getAsString or getAsInt on it throws a
         * RuntimeException. record() catches that, logs it, and treats the file as if no test were
         * placed.
         */
        public static Record fromJson(JsonObject object) {
            return new Record(object.get("project").getAsString(), object.get("name").getAsString(),
                    object.get("dimension").getAsString(),
                    new BlockPos(object.get("x").getAsInt(), object.get("y").getAsInt(), object.get("z").getAsInt()),
                    object.get("size_x").getAsInt(), object.get("size_y").getAsInt(), object.get("size_z").getAsInt());
        }

        /**
         * Inclusive far corner of the record's box. For example, a 3x2x4 record at (10,64,10) ends
         * at (12,65,13).
         */
        BlockPos max() { return min.offset(sizeX - 1, sizeY - 1, sizeZ - 1); }
    }

    /**
     * All persisted test placement state lives in this folder: test.json, its temporary sibling
     * test.json.tmp, and the undo and undo.new snapshot folders.
     */
    private static Path folder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("realmcontrol").resolve("test_placement");
    }

    @Nullable
    public static Record record(MinecraftServer server) {
        Path file = folder(server).resolve("test.json");
        // A missing file means no test is placed. A file that exists but cannot be read or parsed
        // is logged and also reported as none.
        if (!Files.isRegularFile(file)) return null;
        try {
            return Record.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Could not read the test placement record {}", file, error);
            return null;
        }
    }

    /**
     * Also checks finished, because finish sets that flag during the last step while current still
     * holds the job until tick clears the slot.
     */
    public static boolean busy(String project) {
        return current != null && !current.finished && current.id.equals(project);
    }

    /** Places the project's draft permanently at the given minimum corner. */
    public static void generate(ServerPlayer player, String id, BlockPos min) {
        // Delegates with a null projection generation, so neither stale-projection check runs.
        generate(player, id, min, null);
    }

    public static void generate(ServerPlayer player, String id, BlockPos min,
            @Nullable String projectionGeneration) {
        // The checks run in order, and each rejection sends the player a failure result and
        // returns. Only a request that passes all of them claims the shared job slot.
        if (!StructureEditorModule.allowed(player)) {
            StructureEditorNetwork.result(player,
                    KineticI18n.translatable("msg.realmcontrol.structure.no_permission"), false);
            return;
        }
        // One job at a time across all players and projects, whatever the job kind.
        if (current != null) {
            StructureEditorNetwork.result(player,
                    KineticI18n.translatable("msg.realmcontrol.structure.generate.busy"), false);
            return;
        }
        if (ScanService.busy(id)) {
            StructureEditorNetwork.result(player,
                    KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
            return;
        }

        /*
         * The draft stays open for the job; it is closed here only if no job took it over.
         */
        ProjectStore.Draft preparedDraft = null;
        // An IOException from opening the draft, or a RuntimeException from any check, is logged
        // and reported as a generate failure. The finally block closes the draft on every exit
        // that did not hand it to a job.
        try {
            preparedDraft = ProjectStore.openDraft(id);
            if (preparedDraft == null) {
                StructureEditorNetwork.result(player,
                        KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
                return;
            }
            StructureProject project = preparedDraft.project();
            // When a projection generation is supplied, a draft that no longer matches it is
            // refused as stale. GenerateJob.step repeats the same check after its background read
            // finishes.
            if (projectionGeneration != null
                    && !preparedDraft.matchesProjection(projectionGeneration)) {
                StructureEditorNetwork.result(player, KineticI18n.translatable(
                        "gui.realmcontrol.structure.projection.stale"), false);
                return;
            }
            // PlacementVolume.at may return null. A null volume is reported with the same bounds
            // message as a volume that crosses the build height or the world border.
            PlacementVolume volume = PlacementVolume.at(min, project.size);
            ServerLevel level = player.level();
            // Only the two extreme corners are tested. Build height is a Y range and the world
            // border is an axis-aligned area, so a box whose corners lie inside them lies wholly
            // inside.
            if (volume == null
                    || level.isOutsideBuildHeight(volume.min().getY())
                    || level.isOutsideBuildHeight(volume.max().getY())
                    || !level.getWorldBorder().isWithinBounds(volume.min())
                    || !level.getWorldBorder().isWithinBounds(volume.max())) {
                StructureEditorNetwork.result(player,
                        KineticI18n.translatable("msg.realmcontrol.structure.generate.bounds"), false);
                return;
            }
            MinecraftServer server = player.level().getServer();
            // Generation is refused when it would overlap a still-recorded test placement in the
            // same dimension, because that test's undo snapshot covers those blocks.
            Record previous = record(server);
            if (previous != null
                    && previous.dimension().equals(level.dimension().identifier().toString())
                    && overlaps(min, project.size, previous.min(),
                    new int[] { previous.sizeX(), previous.sizeY(), previous.sizeZ() })) {
                StructureEditorNetwork.result(player, KineticI18n.translatable(
                        "msg.realmcontrol.structure.test.exists", previous.name()), false);
                return;
            }
            GenerateJob job = new GenerateJob(player.getUUID(), preparedDraft, level, volume,
                    projectionGeneration);
            // Hand-off point: after this the job owns the draft and closes it in cleanUp. Clearing
            // the local keeps the finally block from closing the draft the job is still using.
            preparedDraft = null;
            current = job;
            // The forced packet opens the client's progress bar at zero before the first tick step
            // runs.
            job.sendProgress(server, true);
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Could not prepare direct structure placement for {}", id, error);
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.generate.failed", String.valueOf(error.getMessage())), false);
        } finally {
            if (preparedDraft != null) preparedDraft.close();
        }
    }

    /** Places the project below the player after a final validation on the tick thread. */
    public static void place(ServerPlayer player, String id) {
        MinecraftServer server = player.level().getServer();
        if (current != null) {
            StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.test.busy"), false);
            return;
        }
        // Unlike generate, a test placement uses the saved project instead of an open draft. Its
        // tiles are later read through ProjectStore.readTile.
        StructureProject project = ProjectStore.load(id);
        if (project == null) {
            StructureEditorNetwork.result(player,
                    KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
            return;
        }
        // Mega projects cannot be test placed.
        if ("mega".equals(project.tier())) {
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.test.mega", StructureProject.MEDIUM_LIMIT, StructureProject.MEDIUM_LIMIT), false);
            return;
        }
        if (ScanService.busy(id)) {
            StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
            return;
        }
        Record existing = record(server);
        // At most one test placement exists at a time in the whole world, because there is a
        // single test.json and a single undo folder to hold it.
        if (existing != null) {
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.test.exists", existing.name()), false);
            return;
        }
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        /* Centered horizontally on the player; the embed depth reaches below the player's feet. */
        BlockPos min = new BlockPos(at.getX() - project.size[0] / 2, at.getY() - project.embed,
                at.getZ() - project.size[2] / 2);
        // Inclusive top layer. For example, with the player at x 100, y 70, a project width of 9,
        // embed 3 and height 10, min is x 96 (100 - 9/2) and y 67, and top is 67 + 10 - 1 = 76.
        int top = min.getY() + project.size[1] - 1;
        if (level.isOutsideBuildHeight(min.getY()) || level.isOutsideBuildHeight(top)) {
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.test.height", min.getY(), top), false);
            return;
        }
        // Refuses a placement box that intersects the project's own origin box in its recorded
        // dimension. In a different dimension the same coordinates are allowed.
        if (project.dimension.equals(level.dimension().identifier().toString())
                && overlaps(min, project.size, new BlockPos(project.origin[0], project.origin[1], project.origin[2]),
                project.size)) {
            StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.test.source"), false);
            return;
        }
        PlaceJob job = new PlaceJob(player.getUUID(), project, level, min);
        current = job;
        job.sendProgress(server, true);
    }

    /** Restores the snapshot, removes tagged test props entity by entity, and deletes the snapshot. */
    public static void undo(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (current != null) {
            StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.test.busy"), false);
            return;
        }
        // Undo is driven by the record, not by the player's position or dimension. It restores at
        // the recorded corner in the recorded dimension.
        Record record = record(server);
        if (record == null) {
            StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.test.none"), false);
            return;
        }
        // An unparseable dimension id and a dimension not loaded on this server both produce the
        // no-dimension message. The record and snapshot stay on disk for a later attempt.
        Identifier id = Identifier.tryParse(record.dimension());
        ServerLevel level = id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.project.no_dimension", record.dimension()), false);
            return;
        }
        // Undo reads the committed undo folder, never undo.new, so only a snapshot that commit
        // moved into place can be restored.
        UndoJob job = new UndoJob(player.getUUID(), record, level, folder(server).resolve("undo"));
        current = job;
        job.sendProgress(server, true);
    }

    public static void cancel(ServerPlayer player, String project) {
        // Only the owner of the running job for the named project can cancel it. The flag is only
        // read at the start of the job's next step, which then runs that job's cancel branch.
        if (current != null && current.id.equals(project) && current.owner.equals(player.getUUID())) current.cancelled = true;
    }

    /**
     * Unlike cancel, this tears the job down at once. It sets the flag, runs cleanUp and frees the
     * slot without stepping the job again, so no finish message is sent.
     */
    public static void stop(MinecraftServer server) {
        if (current == null) return;
        current.cancelled = true;
        current.cleanUp(server);
        current = null;
    }

    public static void tick(MinecraftServer server) {
        long now = System.nanoTime();
        // Exponential moving average of the real tick rate; the budget shrinks while the server
        // struggles so test placement never adds load on top.
        if (lastTick != 0L) {
            // Worked example: with the average at 50 ms and one 150 ms tick, the new value is 50 *
            // 0.9 + 150 * 0.1 = 60 ms.
            tickInterval = tickInterval * 0.9 + (now - lastTick) / 1_000_000.0 * 0.1;
        }
        lastTick = now;

        if (current == null) return;
        // A generation job whose owner went offline or lost permission is cancelled here. Its step
        // then takes the cancel branch and cleans up, even though nobody asked it to stop.
        if (current instanceof GenerateJob generating && !generating.cancelled) {
            ServerPlayer owner = server.getPlayerList().getPlayer(generating.owner);
            if (owner == null || !StructureEditorModule.allowed(owner)) generating.cancelled = true;
        }
        // A cancelled generation job is still stepped during a scan, so its cleanup and closing
        // message are not held back. Every other job simply waits until the scan ends.
        if (ScanService.running() && !(current instanceof GenerateJob generating && generating.cancelled)) {
            // A running scan has the server to itself; placement continues after the scan finishes.
            return;
        }
        // The budget drops from 8 ms to 4 ms once the average tick exceeds 50 / 0.75, about 66.7
        // ms, which is below 15 ticks per second.
        long budget = tickInterval > 50.0 / 0.75 ? 4_000_000L : BUDGET_NANOS;
        Job job = current;
        try {
            // step returns true only after the job has ended and sent its own finish message, so
            // clearing current here is all that is left to do.
            if (job.step(server, now + budget)) current = null;
        } catch (IOException | RuntimeException | LinkageError error) {
            // LinkageError too: a third-party block behaving differently must not kill the server.
            LOGGER.warn("Structure placement of {} failed", job.id, error);
            // cleanUp runs before finish, so a PlaceJob's partial undo.new is already deleted when
            // the player is told. failure(error) lets each job kind choose the text of the failure
            // message.
            job.cleanUp(server);
            job.finish(server, job.failure(error), false);
            current = null;
        }
    }

    /**
     * Tests half-open intervals on each axis, because sizes count blocks. For example, boxes at x
     * 0 and x 4, each 4 wide, touch but do not overlap: 0 < 8 holds but 4 < 4 fails.
     */
    private static boolean overlaps(BlockPos first, int[] firstSize, BlockPos second, int[] secondSize) {
        return first.getX() < second.getX() + secondSize[0] && second.getX() < first.getX() + firstSize[0]
                && first.getY() < second.getY() + secondSize[1] && second.getY() < first.getY() + firstSize[1]
                && first.getZ() < second.getZ() + secondSize[2] && second.getZ() < first.getZ() + firstSize[2];
    }

    /**
     * Base class for the three job kinds. It holds the target box and the progress counters, and
     * sends the progress and done packets to the owner.
     */
    private static abstract class Job {
        final UUID owner;
        final String id;
        final ServerLevel level;
        final BlockPos min;
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        /**
         * Work units that progress is measured against. Generation and undo count volume cells; a
         * test placement counts each cell twice.
         */
        final long total;
        long done;
        /**
         * System.nanoTime of the last progress packet sent, used for the 150 ms throttle.
         */
        long lastProgress;
        boolean finished;
        /**
         * Checked at the top of each step. Setting it never interrupts a step that is already
         * running.
         */
        volatile boolean cancelled;

        Job(UUID owner, String id, ServerLevel level, BlockPos min, int sizeX, int sizeY, int sizeZ, long total) {
            this.owner = owner;
            this.id = id;
            this.level = level;
            this.min = min;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.total = total;
        }

        /** Advances until success, cancellation, or the deadline; returns true when the job ended. */
        abstract boolean step(MinecraftServer server, long deadline) throws IOException;

        abstract int code();

        /**
         * No-op by default. Subclasses override it to release drafts, chunks or partial snapshots
         * when a job ends early or fails.
         */
        void cleanUp(MinecraftServer server) {}

        /**
         * Default failure text. GenerateJob overrides it to say whether any blocks were already
         * written.
         */
        Component failure(Throwable error) {
            return KineticI18n.translatable("msg.realmcontrol.structure.test.failed", String.valueOf(error.getMessage()));
        }

        /**
         * Marks the job finished before looking up the player. busy therefore turns false even
         * when the owner is offline and no packet can be sent.
         */
        void finish(MinecraftServer server, Component message, boolean success) {
            finished = true;
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player == null) return;
            // The done packet ends the client's progress bar.
            StructureEditorNetwork.CHANNEL.sendToPlayer(player, new StructureEditorNetwork.ScanProgressPacket(
                    id, 1F, code(), true, success ? null : message));
            // On failure the message travels inside the done packet; on success it is sent as a
            // separate result. In both cases the project list is then refreshed for the player.
            if (success) StructureEditorNetwork.result(player, message, true);
            StructureEditorNetwork.sendProjects(player, id);
        }

        void sendProgress(MinecraftServer server, boolean force) {
            long now = System.nanoTime();
            // force bypasses the 150 ms throttle; it is used for the first packet when a job
            // starts.
            if (!force && now - lastProgress < PROGRESS_INTERVAL_NANOS) return;
            lastProgress = now;
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player == null) return;
            // The fraction is capped at 0.999, so only the done packet shows full progress, and an
            // empty total reads as complete. For example, 500 of 1000 units sends 0.5.
            StructureEditorNetwork.CHANNEL.sendToPlayer(player, new StructureEditorNetwork.ScanProgressPacket(
                    id, total == 0L ? 1F : (float) Math.min(0.999, (double) done / total), code(), false, null));
        }
    }

    /** Places a draft permanently. */
    private static final class GenerateJob extends Job {
        /**
         * Owned by the job from construction. cleanUp closes it, but only after any read still
         * using it has finished.
         */
        private final ProjectStore.Draft draft;
        /**
         * Started in the constructor on the IO thread, so reading cutouts and markers never blocks
         * the tick that creates the job.
         */
        private final CompletableFuture<DraftSource> source;
        @Nullable private final String projectionGeneration;
        /**
         * Created lazily on the first step that finds the source read complete.
         */
        @Nullable private Placer placer;

        GenerateJob(UUID owner, ProjectStore.Draft draft, ServerLevel level, PlacementVolume volume,
                @Nullable String projectionGeneration) {
            // The total is the volume's cell count, the same unit that Placer.placed reports, so
            // done can simply copy it.
            super(owner, draft.project().id, level, volume.min(),
                    draft.project().size[0], draft.project().size[1], draft.project().size[2], volume.cells());
            this.draft = draft;
            this.projectionGeneration = projectionGeneration;
            source = CompletableFuture.supplyAsync(() -> {
                // Cutouts and markers are read off the tick thread.
                StructureProject project = draft.project();
                // With cutouts turned off in the project's save settings, an empty Cutouts is used
                // and the draft's cutouts are not read. The final false means spawned entities do
                // not get ENTITY_TAG, so undo never discards them.
                return new DraftSource(project,
                        project.save.cutouts ? draft.cutouts() : new Cutouts(), draft.markers(), draft, false);
            }, IO);
        }

        @Override int code() { return GENERATING; }

        @Override boolean step(MinecraftServer server, long deadline) throws IOException {
            // If any section was already written, the message is "stopped" rather than
            // "cancelled", because the blocks placed so far stay in the world.
            if (cancelled) {
                finish(server, KineticI18n.translatable(changed()
                        ? "msg.realmcontrol.structure.generate.stopped"
                        : "msg.realmcontrol.structure.generate.cancelled"), false);
                cleanUp(server);
                return true;
            }
            if (placer == null) {
                // Returns at once while the background read is pending, so no deadline time is
                // spent waiting.
                if (!source.isDone()) return false;
                if (projectionGeneration != null
                        && !draft.matchesProjection(projectionGeneration)) {
                    // The projection changed while the source was loading.
                    finish(server, KineticI18n.translatable(
                            "gui.realmcontrol.structure.projection.stale"), false);
                    cleanUp(server);
                    return true;
                }
                // join cannot block here because isDone was checked first. A failed read throws
                // from join, and tick handles it as a job failure. The last argument true gives
                // the Placer a PlacementChunk destination and the draft's own tile size.
                placer = new Placer(level, min, sizeX, sizeY, sizeZ, source.join(),
                        draft.project().tileSize, true);
            }
            boolean complete = placer.step(deadline);
            // placed is cumulative, so it is copied rather than added.
            done = placer.placed;
            if (!complete) {
                sendProgress(server, false);
                return false;
            }
            // Record the draft as placed only if any section was written.
            if (changed()) PlacedDrafts.record(level, draft.project(), min);
            finish(server, KineticI18n.translatable(
                    "msg.realmcontrol.structure.generate.done", draft.project().name,
                    min.getX(), min.getY(), min.getZ(), min.getX() + sizeX - 1,
                    min.getY() + sizeY - 1, min.getZ() + sizeZ - 1
            ), true);
            cleanUp(server);
            return true;
        }

        /**
         * True once any section was applied to the world. It chooses between the stopped and
         * cancelled messages, between failed_partial and failed, and decides whether PlacedDrafts
         * records the placement.
         */
        private boolean changed() { return placer != null && placer.changed; }

        @Override Component failure(Throwable error) {
            return KineticI18n.translatable(changed()
                            ? "msg.realmcontrol.structure.generate.failed_partial"
                            : "msg.realmcontrol.structure.generate.failed",
                    String.valueOf(error.getMessage()));
        }

        /**
         * Runs on every end of the job. It closes the placer's destination and delays closing the
         * draft while a read may still use it: before the placer exists the pending read is the
         * source future, afterwards it is the placer's current tile load, which may be null.
         */
        @Override void cleanUp(MinecraftServer server) {
            if (placer != null) placer.close();
            CompletableFuture<?> reading = placer == null ? source : placer.loading;
            if (reading == null) {
                draft.close();
            } else {
                // Close the draft only once the pending read has finished.
                reading.whenComplete((ignored, cleanupFailure) -> draft.close());
            }
        }
    }

    /** Saves the current world contents as undo tiles, then places the project. */
    private static final class PlaceJob extends Job {
        final StructureProject project;
        final Path folder;
        /**
         * The snapshot is written to undo.new and renamed to undo only at commit. A half-written
         * snapshot is therefore never read as a complete one.
         */
        final Path newUndo;
        final int tilesX;
        final int tilesZ;
        /**
         * One future per tile written on the IO thread. All of them must be done before commit.
         */
        final List<CompletableFuture<Void>> writes = new ArrayList<>();
        /**
         * Set by a failed background write and rethrown on the tick thread, where tick runs
         * cleanUp and reports the failure. If several writes fail, only the last error is kept.
         */
        @Nullable volatile IOException writeError;

        /* Pull cursor over tiles -> sections. */
        int tileX;
        int tileZ;
        @Nullable Tile tile;
        int chunkX;
        int chunkZ;
        int sectionY;
        /**
         * Set once commit has written test.json. From then on the placement can be undone and
         * cleanUp keeps the snapshot.
         */
        boolean recorded;
        @Nullable Placer placer;

        PlaceJob(UUID owner, StructureProject project, ServerLevel level, BlockPos min) {
            // Every cell is counted twice: once when it is saved in phase 1 and once when it is
            // placed in phase 2.
            super(owner, project.id, level, min, project.size[0], project.size[1], project.size[2],
                    2L * project.size[0] * project.size[1] * project.size[2]);
            this.project = project;
            this.folder = TestPlacement.folder(level.getServer());
            this.newUndo = folder.resolve("undo.new");
            // Tile counts round up. For example, a volume 130 blocks wide needs (130 + 63) / 64 =
            // 3 tiles, the last one 2 blocks wide.
            this.tilesX = (sizeX + TILE - 1) / TILE;
            this.tilesZ = (sizeZ + TILE - 1) / TILE;
        }

        @Override int code() { return PLACING; }

        @Override boolean step(MinecraftServer server, long deadline) throws IOException {
            if (cancelled) {
                if (recorded) {
                    // The test is placed and tracked: a cancel after this point must stay usable
                    // for undo, so it simply stops finishing the placement.
                    finish(server, KineticI18n.translatable("msg.realmcontrol.structure.test.stopped"), false);
                } else {
                    // cleanUp runs before finish. It waits for pending tile writes and then
                    // deletes undo.new, so no partial snapshot is left behind.
                    cleanUp(server);
                    finish(server, KineticI18n.translatable("msg.realmcontrol.structure.test.cancelled"), false);
                }
                return true;
            }
            if (!recorded) {
                // True only on the very first phase-1 step, when nothing has been counted and the
                // cursor still points at the first tile.
                if (done == 0L && tile == null && tileX == 0 && tileZ == 0) {
                    // A stale .new folder would mix two runs.
                    ProjectStore.deleteTree(newUndo);
                    Files.createDirectories(newUndo);
                }
                // Phase 1: save the current world contents of every tile, in tile order.
                while (tileZ < tilesZ) {
                    // The phase-1 cursor (tile, then chunk within the tile, then section within
                    // the chunk) lives in fields. A step stopped by the deadline therefore resumes
                    // at the exact section where it stopped.
                    if (tile == null) beginTile();
                    // The bound is the chunk that contains the tile's last Z. readSection moves
                    // chunkZ past it once every chunk column and section of the tile has been
                    // read.
                    while (chunkZ <= tileMaxZ() >> 4) {
                        // A section is the unit of work and the deadline is checked before each
                        // one, so a step overruns its budget by at most one section read.
                        if (System.nanoTime() > deadline) {
                            sendProgress(server, false);
                            return false;
                        }
                        readSection();
                    }
                    // endTile hands the finished tile to the IO thread and clears tile, so the
                    // next pass of the loop starts a fresh tile.
                    endTile();
                    tileX++;
                    if (tileX >= tilesX) {
                        tileX = 0;
                        tileZ++;
                    }
                }
                // Strict order: the record below is what undo treats as complete.
                if (!writes.stream().allMatch(CompletableFuture::isDone)) {
                    sendProgress(server, false);
                    return false;
                }
                // A write failure on the IO thread only surfaces here, after every write has
                // settled. tick's failure handling then runs cleanUp, which deletes undo.new.
                if (writeError != null) {
                    throw writeError;
                }
                commit();
                // Unlike generation, cutouts and markers are read here on the tick thread,
                // straight from the project store.
                Cutouts cutouts = project.save.cutouts
                        ? ProjectStore.cutouts(id) : new Cutouts();
                // The three-argument DraftSource has no draft and sets test to true. Tiles
                // therefore come from ProjectStore.readTile, and every spawned entity is tagged
                // for undo.
                placer = new Placer(level, min, sizeX, sizeY, sizeZ,
                        new DraftSource(project, cutouts, ProjectStore.markers(id)));
            }
            // Phase 2: place the project.
            long before = placer.placed;
            boolean over = placer.step(deadline);
            done += placer.placed - before;
            if (!over) {
                sendProgress(server, false);
                return false;
            }
            finish(server, KineticI18n.translatable("msg.realmcontrol.structure.test.placed",
                    project.name, min.getX(), min.getY(), min.getZ(),
                    min.getX() + sizeX - 1, min.getY() + sizeY - 1, min.getZ() + sizeZ - 1), true);
            return true;
        }

        /**
         * Inclusive tile bounds in world coordinates; the last tile is clipped to the volume. For
         * example, with min x 0 and width 130, tile 2 spans x 128 to 129.
         */
        private int tileMinX() { return min.getX() + tileX * TILE; }
        private int tileMinZ() { return min.getZ() + tileZ * TILE; }
        private int tileMaxX() { return Math.min(tileMinX() + TILE, min.getX() + sizeX) - 1; }
        private int tileMaxZ() { return Math.min(tileMinZ() + TILE, min.getZ() + sizeZ) - 1; }

        /**
         * Cells that hold air are never written by readSection, so they keep whatever the new Tile
         * starts with.
         */
        private void beginTile() {
            tile = new Tile(tileMaxX() - tileMinX() + 1, sizeY, tileMaxZ() - tileMinZ() + 1);
            // The cursor starts at the chunk containing the tile's minimum corner and the section
            // containing the volume bottom. Shifting right by 4 floors the value, so x -1 lies in
            // chunk -1.
            chunkX = tileMinX() >> 4;
            chunkZ = tileMinZ() >> 4;
            sectionY = min.getY() >> 4;
        }

        /** Saves one section of the current chunk into the tile and advances the cursor. */
        private void readSection() {
            Tile tile = this.tile;
            // getChunk on the tick thread returns the full chunk, loading it first if necessary.
            LevelChunk chunk = level.getChunk(chunkX, chunkZ);
            // Clips the section to the intersection of tile, chunk and volume. For example,
            // section 4 covers y 64 to 79, and with a volume bottom at y 70 the read covers y 70
            // to 79.
            int minX = Math.max(tileMinX(), chunkX << 4);
            int maxX = Math.min(tileMaxX(), (chunkX << 4) + 15);
            int minZ = Math.max(tileMinZ(), chunkZ << 4);
            int maxZ = Math.min(tileMaxZ(), (chunkZ << 4) + 15);
            int baseY = min.getY();
            int topY = baseY + sizeY - 1;
            int minY = Math.max(baseY, sectionY << 4);
            int maxY = Math.min(topY, (sectionY << 4) + 15);
            // An index outside the chunk's section array gives a null section, which is handled
            // like an all-air section.
            int sectionIndex = chunk.getSectionIndex(minY);
            LevelChunkSection section = sectionIndex < 0 || sectionIndex >= chunk.getSections().length
                    ? null : chunk.getSection(sectionIndex);
            // An all-air or missing section adds no cells, but it still counts toward progress
            // below.
            if (section != null && !section.hasOnlyAir()) {
                // Caches the tile palette index per state by identity, so each distinct state is
                // serialized once per section instead of once per block.
                Map<BlockState, Integer> interned = new IdentityHashMap<>();
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int x = minX; x <= maxX; x++) {
                            BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                            if (state.isAir()) continue;
                            Integer index = interned.get(state);
                            if (index == null) {
                                index = tile.index(BlockStates.serialize(state));
                                interned.put(state, index);
                            }
                            // The cell is located relative to the tile's corner in X and Z and to
                            // the volume bottom in Y. The palette index is narrowed to a short.
                            tile.cells[tile.cell(x - tileMinX(), y - baseY, z - tileMinZ())] = (short) (int) index;
                        }
                    }
                }
            }
            // Block entities are collected once per chunk column, on its bottom section, and
            // filtered against the volume's full Y range instead of this section's range.
            if (sectionY == baseY >> 4) {
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    if (pos.getX() < minX || pos.getX() > maxX || pos.getZ() < minZ || pos.getZ() > maxZ
                            || pos.getY() < baseY || pos.getY() > topY) {
                        continue;
                    }
                    CompoundTag data = ScanService.blockEntityTag(entry.getValue());
                    // Position keys are removed because the cell index already records where the
                    // block entity belongs.
                    data.remove("x");
                    data.remove("y");
                    data.remove("z");
                    tile.blockEntities.put(tile.cell(pos.getX() - tileMinX(), pos.getY() - baseY,
                            pos.getZ() - tileMinZ()), data);
                }
            }
            // Progress counts the section's clipped volume, air included, so phase 1 adds up to
            // exactly one full volume.
            done += (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
            // The cursor advances Y first, then chunk X, then chunk Z. chunkX wraps back to the
            // tile's first chunk column.
            sectionY++;
            if (sectionY > topY >> 4) {
                sectionY = baseY >> 4;
                chunkX++;
                if (chunkX > tileMaxX() >> 4) {
                    chunkX = tileMinX() >> 4;
                    chunkZ++;
                }
            }
        }

        /**
         * Captures the tile and its file path before tile is cleared. step advances tileX only
         * after this returns, so the path uses the indices of the tile that was just read.
         */
        private void endTile() {
            Tile finished = tile;
            Path file = ProjectStore.tile(newUndo, tileX, tileZ);
            tile = null;
            // IOExceptions are stored, not thrown, so the future completes normally and step can
            // check writeError once every write is done.
            writes.add(CompletableFuture.runAsync(() -> {
                try {
                    finished.write(file);
                } catch (IOException error) {
                    writeError = error;
                }
            }, IO));
        }

        /** Moves the committed undo into place and records the test — completeness order matters. */
        private void commit() throws IOException {
            // Order matters: the old undo is removed and undo.new is atomically renamed to undo
            // before test.json is written. A record therefore never points at a half-built
            // snapshot.
            Path live = folder.resolve("undo");
            ProjectStore.deleteTree(live);
            Files.move(newUndo, live, StandardCopyOption.ATOMIC_MOVE);
            Record record = new Record(project.id, project.name, level.dimension().identifier().toString(), min, sizeX, sizeY, sizeZ);
            Path file = folder.resolve("test.json");
            Path temporary = folder.resolve("test.json.tmp");
            // Written to a temporary file and then atomically moved over test.json, so a reader
            // sees either no file or a complete one.
            Files.writeString(temporary, record.toJson().toString(), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // From here on, a cancel or a failure leaves the snapshot in place for undo.
            recorded = true;
        }

        @Override void cleanUp(MinecraftServer server) {
            // A cancelled or failed placement must not leave a half-written undo.
            if (recorded) return;
            try {
                // Waits for in-flight writes, so none of them can recreate files inside undo.new
                // after it is deleted. This blocks the calling thread until they finish.
                CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new)).join();
                ProjectStore.deleteTree(newUndo);
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Could not remove the partial test placement snapshot", error);
            }
        }
    }

    private static final class UndoJob extends Job {
        final Record record;
        final Path undo;
        final Placer placer;
        /**
         * Stays -1 until tagged entities have been discarded on the first step. Afterwards it
         * holds the number removed, which is reported in the done message.
         */
        int removed = -1;

        UndoJob(UUID owner, Record record, ServerLevel level, Path undo) {
            // The total is the volume's cell count, matching what Placer.placed reports.
            super(owner, record.project(), level, record.min(), record.sizeX(), record.sizeY(), record.sizeZ(),
                    (long) record.sizeX() * record.sizeY() * record.sizeZ());
            this.record = record;
            this.undo = undo;
            // Uses the default Placer: the fixed 64-block tile size that PlaceJob's snapshot tiles
            // use, and no PlacementChunk destination.
            this.placer = new Placer(level, min, sizeX, sizeY, sizeZ, new SnapshotSource(undo));
        }

        @Override int code() { return UNDOING; }

        @Override boolean step(MinecraftServer server, long deadline) throws IOException {
            // A stopped undo deletes nothing. The record and snapshot stay, so undo can be run
            // again.
            if (cancelled) {
                finish(server, KineticI18n.translatable("msg.realmcontrol.structure.test.undo_stopped"), false);
                return true;
            }
            if (removed < 0) {
                // Runs only on the first step, before any tile is restored.
                clearTicks(level, new BoundingBox(min.getX(), min.getY(), min.getZ(),
                        min.getX() + sizeX - 1, min.getY() + sizeY - 1, min.getZ() + sizeZ - 1));
                List<Entity> ours = new ArrayList<>();
                // getAllEntities covers the level's loaded entities, not only those inside the
                // box. They are collected first and discarded afterwards, so the collection is not
                // changed while it is being iterated.
                for (Entity entity : level.getAllEntities()) {
                    if (entity != null && tagged(entity)) ours.add(entity);
                }
                ours.forEach(Entity::discard);
                removed = ours.size();
            }
            long before = placer.placed;
            boolean over = placer.step(deadline);
            done += placer.placed - before;
            if (!over) {
                sendProgress(server, false);
                return false;
            }
            // Undo completes the test, so its snapshot must not linger as undoable.
            ProjectStore.deleteTree(folder(server));
            finish(server, KineticI18n.translatable("msg.realmcontrol.structure.test.undone", record.name(), removed), true);
            return true;
        }
    }

    /**
     * The interface a Placer reads from: project tiles with cutouts and markers applied, or raw
     * snapshot tiles restored exactly as saved.
     */
    private interface Source {
        /** Null when the tile's file is missing. */
        @Nullable Tile tile(int tileX, int tileZ) throws IOException;

        /** True when the tile can be skipped without reading it. */
        default boolean skipTile(int tileX, int tileZ) {
            return false;
        }

        /** True when a read tile holds nothing to place. */
        default boolean skipContents(Tile tile) { return false; }

        /** Which cells of the tile get placed. */
        boolean[] keep(Tile tile, int originX, int originZ);

        /** NBT to place at the cell, or null when it has no block entity or was cut out. */
        @Nullable CompoundTag blockEntity(Tile tile, int cell, int x, int y, int z);

        /**
         * Entity positions are tile-relative in X and Z and volume-relative in Y, which is what
         * Placer.loadTile assumes when it buckets them.
         */
        List<Tile.EntityData> entities(Tile tile, int originX, int originZ);

        CompoundTag entity(Tile.EntityData entity);

        /** True for project content, false for a restored snapshot. */
        boolean generated();
    }

    /**
     * draft is null for a test placement, whose tiles are then read from the saved project. test
     * decides whether spawned entities get ENTITY_TAG.
     */
    private record DraftSource(StructureProject project, Cutouts cutouts, Markers markers,
                               @Nullable ProjectStore.Draft draft, boolean test) implements Source {
        DraftSource(StructureProject project, Cutouts cutouts, Markers markers) {
            this(project, cutouts, markers, null, true);
        }

        @Override
        public Tile tile(int tileX, int tileZ) throws IOException {
            return draft == null ? ProjectStore.readTile(project.id, tileX, tileZ)
                    : Publisher.readTile(draft, tileX, tileZ);
        }

        @Override
        public boolean skipTile(int tileX, int tileZ) {
            // Lets Placer skip an empty draft tile without reading it, but only for a draft and
            // only when the project does not keep air.
            return draft != null && !keepsAir() && draft.isEmptyTile(tileX, tileZ);
        }

        @Override
        public boolean skipContents(Tile tile) {
            return draft != null && !keepsAir()
                    && tile.palette.size() == 1 && tile.entities.isEmpty();
        }

        private boolean keepsAir() {
            return "keep".equals(project.air)
                    && !project.ignoreBlocks.contains("minecraft:air");
        }

        @Override
        public boolean[] keep(Tile tile, int originX, int originZ) {
            return Publisher.cellsToWrite(project, tile, cutouts, originX, originZ);
        }

        @Override
        public CompoundTag blockEntity(Tile tile, int cell, int x, int y, int z) {
            return Publisher.blockEntity(tile.blockEntities.get(cell), x, y, z, markers, project.save);
        }

        @Override
        public List<Tile.EntityData> entities(Tile tile, int originX, int originZ) {
            return Publisher.entitiesToWrite(tile, cutouts, markers, project.save, originX, originZ);
        }

        @Override
        public CompoundTag entity(Tile.EntityData entity) {
            // The entity data is copied, and so is the Tags list, before ENTITY_TAG is added. The
            // tile's stored NBT is therefore left unchanged.
            CompoundTag source = Publisher.entityData(entity.tag(), project.save);
            CompoundTag copy = source.copy();
            if (!test) return copy;
            // An existing Tags list is kept and extended. A missing Tags value, or one that is not
            // a list, is replaced by a new list.
            ListTag tags = copy.get("Tags") instanceof ListTag tagList ? tagList.copy() : new ListTag();
            tags.add(StringTag.valueOf(ENTITY_TAG));
            copy.put("Tags", tags);
            return copy;
        }

        @Override public boolean generated() { return true; }
    }

    /**
     * Restores the saved contents: every cell of a tile is kept, block entities are returned as
     * they were stored, and no entities are spawned because the snapshot holds none.
     */
    private record SnapshotSource(Path folder) implements Source {
        @Override
        @Nullable public Tile tile(int tileX, int tileZ) throws IOException {
            Path file = ProjectStore.tile(folder, tileX, tileZ);
            // A missing file returns null, which Placer.loadTile turns into an IOException naming
            // the tile.
            return Files.isRegularFile(file) ? Tile.read(file) : null;
        }

        @Override public boolean[] keep(Tile tile, int originX, int originZ) {
            boolean[] keep = new boolean[tile.cells.length];
            Arrays.fill(keep, true);
            return keep;
        }

        @Override @Nullable public CompoundTag blockEntity(Tile tile, int cell, int x, int y, int z) {
            // Returned as stored; prepareSection copies it before putting it into the template.
            return tile.blockEntities.get(cell);
        }

        @Override public List<Tile.EntityData> entities(Tile tile, int originX, int originZ) { return List.of(); }

        @Override public CompoundTag entity(Tile.EntityData entity) { return entity.tag(); }

        @Override public boolean generated() { return false; }
    }

    /** The section loop shared by all jobs; tiles load on the IO thread to keep disk waits off the tick. */
    private static final class Placer {
        /**
         * A tile ready to place: its data, the cells to write, and its entities grouped by the
         * SectionPos key of the world section each one falls in.
         */
        private record Loaded(Tile tile, boolean[] keep, Map<Long, List<Tile.EntityData>> entities) {}
        /**
         * One prepared chunk section: its inclusive world bounds and a structure template tag,
         * which is null when nothing in the section gets placed.
         */
        private record Section(BlockPos from, BlockPos to, @Nullable CompoundTag template, boolean hasEntities) {}

        final ServerLevel level;
        final BlockPos min;
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        final int tileSize;
        final int tilesX;
        final int tilesZ;
        final Source source;
        /**
         * Non-null only for generation. It supplies chunks through PlacementChunk.ready, which can
         * return null, and the section is then retried on a later step.
         */
        @Nullable final PlacementChunk destination;

        int tileX;
        int tileZ;
        /**
         * The pending IO-thread load of the current tile. At most one load is in flight at a time.
         */
        @Nullable CompletableFuture<Loaded> loading;
        @Nullable Loaded loaded;
        /**
         * A template built for the current section but not yet applied. It is kept so that a step
         * finding its chunk not ready retries later without rebuilding.
         */
        @Nullable Section prepared;
        int chunkX;
        int chunkZ;
        int sectionY;
        /**
         * Cumulative count of cells handled, whether they were written, skipped or empty.
         */
        long placed;
        boolean changed;

        Placer(ServerLevel level, BlockPos min, int sizeX, int sizeY, int sizeZ, Source source) {
            this(level, min, sizeX, sizeY, sizeZ, source, TILE, false);
        }

        Placer(ServerLevel level, BlockPos min, int sizeX, int sizeY, int sizeZ, Source source,
               int tileSize, boolean generation) {
            this.level = level;
            this.min = min;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.tileSize = tileSize;
            this.tilesX = (sizeX + tileSize - 1) / tileSize;
            this.tilesZ = (sizeZ + tileSize - 1) / tileSize;
            this.source = source;
            this.destination = generation ? new PlacementChunk(level) : null;
        }

        /** Returns true when the whole project has been placed. */
        boolean step(long deadline) throws IOException {
            while (tileZ < tilesZ) {
                if (System.nanoTime() > deadline) return false;
                if (loaded == null) {
                    // skipTile is asked before any IO, so an empty draft tile costs no read.
                    if (source.skipTile(tileX, tileZ)) {
                        skipTile();
                        continue;
                    }
                    if (loading == null) {
                        // Indices are copied into locals because the lambda runs later on the IO
                        // thread, while the fields keep changing on the tick thread.
                        int nextX = tileX;
                        int nextZ = tileZ;
                        loading = CompletableFuture.supplyAsync(() -> loadTile(nextX, nextZ), IO);
                    }
                    // Not ready yet: the step ends, the load keeps running, and a later step picks
                    // up the result.
                    if (!loading.isDone()) return false;
                    try {
                        loaded = loading.join();
                    } catch (CompletionException error) {
                        // Unwraps the background exception, so an IOException from the tile read
                        // reaches tick as an IOException and a runtime exception reaches it as
                        // itself.
                        if (error.getCause() instanceof UncheckedIOException file) throw file.getCause();
                        throw error.getCause() instanceof RuntimeException runtime ? runtime : error;
                    }
                    loading = null;
                    // loadTile returns null when skipContents rejects the tile after reading it.
                    if (loaded == null) {
                        // Nothing to place: only count the tile as done.
                        skipTile();
                        continue;
                    }
                    chunkX = tileMinX() >> 4;
                    chunkZ = tileMinZ() >> 4;
                    sectionY = min.getY() >> 4;
                }
                while (chunkZ <= tileMaxZ() >> 4) {
                    if (System.nanoTime() > deadline) return false;
                    // A false result means the destination chunk is not ready. The section stays
                    // prepared and is retried on the next step.
                    if (!placeSection()) return false;
                }
                loaded = null;
                nextTile();
            }
            return true;
        }

        /** Runs in the IO queue: decompression cost stays off the game thread. */
        @Nullable private Loaded loadTile(int nextX, int nextZ) {
            try {
                Tile tile = source.tile(nextX, nextZ);
                // A missing tile is a failure, not a skip.
                if (tile == null) throw new IOException("Missing placement tile " + nextX + "," + nextZ);
                if (source.skipContents(tile)) return null;
                // Tile origin in volume-relative blocks. For example, tile (2,1) with a tile size
                // of 64 starts at x 128, z 64.
                int originX = nextX * tileSize;
                int originZ = nextZ * tileSize;
                Map<Long, List<Tile.EntityData>> entities = new HashMap<>();
                for (Tile.EntityData entity : source.entities(tile, originX, originZ)) {
                    // Buckets each entity by the world section that contains its floored position,
                    // so prepareSection can find it with the same SectionPos key.
                    int blockX = min.getX() + originX + (int) Math.floor(entity.x());
                    int blockY = min.getY() + (int) Math.floor(entity.y());
                    int blockZ = min.getZ() + originZ + (int) Math.floor(entity.z());
                    entities.computeIfAbsent(SectionPos.asLong(blockX >> 4, blockY >> 4, blockZ >> 4),
                            ignored -> new ArrayList<>()).add(entity);
                }
                return new Loaded(tile, source.keep(tile, originX, originZ), entities);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }

        /**
         * Counts a skipped tile as fully placed, clipped like any other tile. For example, a tile
         * 64 wide, 10 high and 20 deep adds 12800.
         */
        private void skipTile() {
            placed += (long) (tileMaxX() - tileMinX() + 1) * sizeY * (tileMaxZ() - tileMinZ() + 1);
            nextTile();
        }

        private void nextTile() {
            tileX++;
            if (tileX >= tilesX) {
                tileX = 0;
                tileZ++;
            }
        }

        private int tileMinX() { return min.getX() + tileX * tileSize; }
        private int tileMinZ() { return min.getZ() + tileZ * tileSize; }
        private int tileMaxX() { return Math.min(tileMinX() + tileSize, min.getX() + sizeX) - 1; }
        private int tileMaxZ() { return Math.min(tileMinZ() + tileSize, min.getZ() + sizeZ) - 1; }

        /** Returns whether the section was fully placed; false means its chunk must load first. */
        private boolean placeSection() throws IOException {
            if (prepared == null) prepared = prepareSection();
            Section section = prepared;
            // A section with nothing to place never requests its chunk.
            if (section.template() != null) {
                LevelChunk chunk = destination == null
                        ? level.getChunk(chunkX, chunkZ)
                        : destination.ready(chunkX, chunkZ);
                if (chunk == null) return false;
                applySection(chunk, section);
            }
            BlockPos from = section.from();
            BlockPos to = section.to();
            // Counts the section's full clipped volume, whether or not anything was written.
            placed += (long) (to.getX() - from.getX() + 1) * (to.getZ() - from.getZ() + 1) * (to.getY() - from.getY() + 1);
            prepared = null;
            sectionY++;
            if (sectionY > (min.getY() + sizeY - 1) >> 4) {
                // release is called once per finished chunk column, before the cursor moves on to
                // the next column.
                if (destination != null) destination.release();
                sectionY = min.getY() >> 4;
                chunkX++;
                if (chunkX > tileMaxX() >> 4) {
                    chunkX = tileMinX() >> 4;
                    chunkZ++;
                }
            }
            return true;
        }

        private Section prepareSection() {
            Loaded loaded = this.loaded;
            Tile tile = loaded.tile();
            // Same clipping as readSection: the intersection of tile, chunk and volume, in world
            // coordinates.
            int minX = Math.max(tileMinX(), chunkX << 4);
            int maxX = Math.min(tileMaxX(), (chunkX << 4) + 15);
            int minZ = Math.max(tileMinZ(), chunkZ << 4);
            int maxZ = Math.min(tileMaxZ(), (chunkZ << 4) + 15);
            int minY = Math.max(min.getY(), sectionY << 4);
            int maxY = Math.min(min.getY() + sizeY - 1, (sectionY << 4) + 15);
            // Tile-local inclusive bounds of the section, with Y relative to the volume bottom.
            int tileFromX = minX - tileMinX();
            int tileToX = maxX - tileMinX();
            int tileFromZ = minZ - tileMinZ();
            int tileToZ = maxZ - tileMinZ();
            int originY = min.getY();
            int tileFromY = minY - originY;
            int tileToY = maxY - originY;
            int tileOriginX = tileX * tileSize;
            int tileOriginZ = tileZ * tileSize;
            // Maps tile palette indexes to this section's own palette, so the template lists only
            // the states the section uses, in first-seen order.
            Map<Integer, Integer> localPalette = new HashMap<>();
            ListTag template = new ListTag();
            ListTag blocks = new ListTag();
            ListTag entities = new ListTag();
            boolean[] keep = loaded.keep();
            for (int y = tileFromY; y <= tileToY; y++) {
                for (int z = tileFromZ; z <= tileToZ; z++) {
                    for (int x = tileFromX; x <= tileToX; x++) {
                        int cell = tile.cell(x, y, z);
                        if (!keep[cell]) continue;
                        // Masking with 0xffff reads the stored short as unsigned, which allows
                        // palette indexes up to 65535.
                        int paletteIndex = tile.cells[cell] & 0xffff;
                        Integer state = localPalette.get(paletteIndex);
                        if (state == null) {
                            state = template.size();
                            localPalette.put(paletteIndex, state);
                            template.add(paletteEntry(tile.palette.get(paletteIndex)));
                        }
                        CompoundTag block = new CompoundTag();
                        // Block positions are relative to the section's corner, which becomes the
                        // template origin when it is placed.
                        block.put("pos", ints(x - tileFromX, y - tileFromY, z - tileFromZ));
                        block.putInt("state", state);
                        // Adding the tile origin makes X and Z volume-relative; Y is already
                        // volume-relative.
                        CompoundTag nbt = source.blockEntity(tile, cell, tileOriginX + x, y, tileOriginZ + z);
                        if (nbt != null) block.put("nbt", nbt.copy());
                        blocks.add(block);
                    }
                }
            }
            // Entities inside this section, positioned relative to it.
            long key = SectionPos.asLong(chunkX, sectionY, chunkZ);
            // The bounds check keeps only entities whose floored tile-local position lies inside
            // this section's tile-local bounds.
            for (Tile.EntityData entity : loaded.entities().getOrDefault(key, List.of())) {
                int cellX = (int) Math.floor(entity.x());
                int cellY = (int) Math.floor(entity.y());
                int cellZ = (int) Math.floor(entity.z());
                if (cellX < tileFromX || cellX > tileToX || cellY < tileFromY
                        || cellY > tileToY || cellZ < tileFromZ || cellZ > tileToZ) {
                    continue;
                }
                CompoundTag placement = new CompoundTag();
                ListTag pos = new ListTag();
                // Positions are made relative to the section corner and keep their fractional
                // part. blockPos uses the floored cell.
                pos.add(DoubleTag.valueOf(entity.x() - tileFromX));
                pos.add(DoubleTag.valueOf(entity.y() - tileFromY));
                pos.add(DoubleTag.valueOf(entity.z() - tileFromZ));
                placement.put("pos", pos);
                placement.put("blockPos", ints(cellX - tileFromX, cellY - tileFromY, cellZ - tileFromZ));
                placement.put("nbt", source.entity(entity));
                entities.add(placement);
            }
            BlockPos from = new BlockPos(minX, minY, minZ);
            BlockPos to = new BlockPos(maxX, maxY, maxZ);
            if (blocks.isEmpty() && entities.isEmpty()) {
                // Nothing to place here, so the chunk is not touched.
                return new Section(from, to, null, false);
            }
            CompoundTag data = new CompoundTag();
            data.put("size", ints(tileToX - tileFromX + 1, tileToY - tileFromY + 1, tileToZ - tileFromZ + 1));
            data.put("palette", template);
            data.put("blocks", blocks);
            data.put("entities", entities);
            // Stamps the running game's data version into the template data.
            data.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
            return new Section(from, to, data, !entities.isEmpty());
        }

        private void applySection(LevelChunk chunk, Section section) {
            Loaded loaded = this.loaded;
            BlockPos from = section.from();
            BlockPos to = section.to();
            // Each section is placed as a vanilla structure template.
            StructureTemplate template = new StructureTemplate();
            // Builds a throwaway template from the section data, resolving states through
            // BlockStates.lookup.
            template.load(BlockStates.lookup(), section.template());
            // Entities are ignored when the section has none, and entity finalization is turned on
            // only for project content.
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setKnownShape(true)
                    .setIgnoreEntities(!section.hasEntities())
                    .setFinalizeEntities(source.generated());
            // Waterlogging is applied only when a test placement places project content.
            // Generation, which has a destination, and undo both place states as stored.
            liquids(settings, destination == null && source.generated());
            // Empty the containers in kept cells before they are replaced.
            changed = true;
            // changed was already set above, before any world write, so a failure partway through
            // this section still counts as a change.
            for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                BlockPos pos = entry.getKey();
                if (pos.getX() < from.getX() || pos.getX() > to.getX()
                        || pos.getZ() < from.getZ() || pos.getZ() > to.getZ()
                        || pos.getY() < from.getY() || pos.getY() > to.getY()) {
                    continue;
                }
                // The cell index uses tile-relative X and Z and volume-relative Y, the same layout
                // as the tile. Containers in cells the template will not write keep their
                // contents.
                if (entry.getValue() instanceof Clearable clearable && loaded.keep()[loaded.tile().cell(
                        pos.getX() - tileMinX(), pos.getY() - min.getY(), pos.getZ() - tileMinZ())]) {
                    clearable.clearContent();
                }
            }
            // Placed with the section corner as both the position and the pivot.
            template.placeInWorld(level, from, from, settings, level.getRandom(), 18);
            // Only test placement and undo clear the section's scheduled ticks after placing;
            // generation leaves them.
            if (destination == null) clearTicks(level, BoundingBox.fromCorners(from, to));
        }

        void close() {
            if (destination != null) destination.close();
        }
    }

    public static boolean tagged(Entity entity) { return entity.entityTags().contains(ENTITY_TAG); }

    private static void clearTicks(ServerLevel level, BoundingBox bounds) {
        // Drops scheduled block and fluid ticks inside the box.
        level.getBlockTicks().clearArea(bounds);
        level.getFluidTicks().clearArea(bounds);
    }

    /** Waterlogging is applied only to generated content; otherwise states are placed as stored. */
    private static void liquids(StructurePlaceSettings settings, boolean generated) {
        settings.setLiquidSettings(generated
                ? LiquidSettings.APPLY_WATERLOGGING : LiquidSettings.IGNORE_WATERLOGGING);
    }

    /**
     * Builds a structure-template palette entry from a serialized state string: a Name, plus a
     * Properties compound only when the state has properties.
     */
    static CompoundTag paletteEntry(String state) {
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", BlockStates.blockId(state));
        Map<String, String> properties = BlockStates.properties(state);
        if (!properties.isEmpty()) {
            CompoundTag values = new CompoundTag();
            properties.forEach(values::putString);
            entry.put("Properties", values);
        }
        return entry;
    }

    /**
     * Wraps ints in a ListTag, the form the template data uses for positions and sizes.
     */
    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
