package dev.dorbetro.realmcontrol.worldgen.preview;

import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.selection.Selection;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.slf4j.Logger;

/**
 * Generates one structure's layout the way the real generator would, but places
 * its pieces into a {@link CaptureLevel} that records every block instead of
 * writing to the real level.
 *
 * <p>The start is generated at fixed chunk origins derived from the variant;
 * several origins are tried when a roll produces no valid start.
 */
final class StructureSampler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Chunk origins tried when the rolled seed generates nothing there. */
    private static final int ATTEMPTS = 16;

    static final int MAX_VARIANT = 8191;

    /** Block limit of one import capture. */
    static final int MAX_CAPTURED_BLOCKS = 2_000_000;

    /** Block entity limit of one import capture. */
    static final int MAX_CAPTURED_BLOCK_ENTITIES = 16_384;

    /** Entity limit of one import capture. */
    static final int MAX_CAPTURED_ENTITIES = 4_096;

    static final int MAX_CAPTURED_CHUNKS = 2_048;

    private static final int MAX_CAPTURED_VOLUME = 33_554_432;

    /** What a generation produced, grid-stamped for packing. */
    record Sample(KineticBlockSnapshot snapshot, Map<String, Long> missing, int pieces, int sizeX, int sizeY, int sizeZ, int failedChunks) {}

    /**
     * Raw placement output of one generation: the capture itself plus
     * everything the generation reported alongside it. What {@link Sample} is
     * stamped from, and what the editor import is built from directly.
     */
    record Capture(CaptureLevel level, Map<String, Long> missing, int pieces, BoundingBox box, int failedChunks) {}

    /** Rejection of an import, carrying a short reason key. */
    static final class ImportFailure extends RuntimeException {
        final String reason;

        ImportFailure(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    private StructureSampler() {}

    /**
     * Returns the grid-stamped preview sample, or {@code null} when the structure
     * produces no layout or no blocks, or when {@code cancelled} turned true
     * mid-generation.
     */
    static @Nullable Sample sample(ServerLevel level, Holder.Reference<Structure> structure, int variant,
                                   Consumer<Float> progress, BooleanSupplier cancelled) {
        Capture capture = capture(level, structure, variant, progress, cancelled, false);
        if (capture == null) {
            return null;
        }
        KineticBlockSnapshot snapshot = snapshot(capture.level());
        if (snapshot.nonAirCount() == 0) {
            return null;
        }
        BoundingBox box = capture.box();
        return new Sample(snapshot, capture.missing(), capture.pieces(),
            box.getXSpan(), box.getYSpan(), box.getZSpan(), capture.failedChunks());
    }

    /**
     * Raw generation output: the capture, its missing ledger and counters, but no
     * snapshot. Same cancellation contract as {@link #sample}.
     *
     * <p>{@code exactImport = true} turns tolerances into rejections: a missing
     * template, a failing piece or a layout over the size limits throws
     * {@link ImportFailure}.
     */
    static @Nullable Capture capture(ServerLevel level, Holder.Reference<Structure> structure, int variant,
                                     Consumer<Float> progress, BooleanSupplier cancelled, boolean exactImport) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState randomState = level.getChunkSource().randomState();
        // The seed is fixed per variant, so the same variant always rebuilds the same layout and a
        // cached sample stays valid. For example, variant 1 gives 1592590336 + 7919.
        long seed = 1_592_590_336L + variant * 7_919L;
        StructureStart start = null;
        RuntimeException layoutError = null;
        // The loop stops at the first valid start. A start that is non-null but invalid is retried
        // at the next origin.
        for (int attempt = 0; attempt < ATTEMPTS && (start == null || !start.isValid()); attempt++) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            // Origins move with both attempt and variant, so variants also differ where the seed
            // alone would place nothing. For example, attempt 0 of variant 1 is chunk (1211,
            // 1097).
            ChunkPos origin = new ChunkPos(1_000 + attempt * 37 + variant * 211, 1_000 - attempt * 29 + variant * 97);
            try {
                start = generate(level, structure, generator, randomState, seed, origin);
            } catch (RuntimeException e) {
                // Only the first exception is kept. It matters only if no attempt succeeds, and
                // only for exact imports.
                if (layoutError == null) {
                    layoutError = e;
                }
            }
        }
        if (start == null || !start.isValid()) {
            if (exactImport && layoutError != null) {
                LOGGER.warn("Cannot generate a complete layout for {} variant {}", structure.key(), variant, layoutError);
                throw new ImportFailure("pieces");
            }
            return null;
        }
        BoundingBox box = start.getBoundingBox();
        // Shifting by 4 converts block coordinates to chunk coordinates and rounds negative values
        // toward minus infinity.
        int fromX = box.minX() >> 4;
        int toX = box.maxX() >> 4;
        int fromZ = box.minZ() >> 4;
        int toZ = box.maxZ() >> 4;
        // The chunk product is computed as a long so that huge spans cannot overflow before the
        // 2048-chunk check.
        if (exactImport && (box.getXSpan() > 4_096 || box.getZSpan() > 4_096
                || (long) (toX - fromX + 1) * (toZ - fromZ + 1) > MAX_CAPTURED_CHUNKS)) {
            throw new ImportFailure("limit");
        }
        CaptureLevel capture = new CaptureLevel(level, generator, randomState, seed, exactImport);
        // Without the exact-import limits this is plain int, and it is at least 1 for a valid box,
        // so the progress division is safe.
        int total = (toX - fromX + 1) * (toZ - fromZ + 1);
        int done = 0;
        int failed = 0;
        // Collects the templates found missing while the pieces are placed.
        TemplateMissingTracker.startRecording();
        Map<String, Long> missing;
        try {
            for (int cx = fromX; cx <= toX; cx++) {
                for (int cz = fromZ; cz <= toZ; cz++) {
                    if (cancelled.getAsBoolean()) {
                        // Cancelling mid-placement returns null without a Capture; the finally
                        // still stops the template tracker.
                        return null;
                    }
                    ChunkPos chunk = new ChunkPos(cx, cz);
                    BoundingBox chunkBox = new BoundingBox(
                        chunk.getMinBlockX(), level.getMinY(), chunk.getMinBlockZ(),
                        chunk.getMaxBlockX(), level.getMaxY(), chunk.getMaxBlockZ());
                    try {
                        // Per-chunk random derived from the seed and the chunk coordinates.
                        start.placeInChunk(capture.level(), level.structureManager(), generator,
                            RandomSource.create(seed ^ ((long) cx << 32) ^ (cz & 0xFFFFFFFFL)), chunkBox, chunk);
                    } catch (ImportFailure e) {
                        // Keeps its specific reason; only generic exceptions become "pieces" below.
                        throw e;
                    } catch (RuntimeException | LinkageError e) {
                        // Failures are counted in preview mode and reported as failedChunks; the
                        // post-increment makes only the first one log.
                        if (failed++ == 0) {
                            // Logged once per structure.
                            LOGGER.warn("Structure preview of {}: a piece could not be placed in chunk {}", structure.key(), chunk, e);
                        }
                        if (exactImport) {
                            throw new ImportFailure("pieces");
                        }
                    }
                    // A failed chunk still counts as done, so progress always reaches 1.
                    done++;
                    progress.accept((float) done / total);
                }
            }
        } finally {
            missing = TemplateMissingTracker.stopRecording();
        }
        // Checked only after the tracker stopped, so every chunk has been placed first.
        if (exactImport && !missing.isEmpty()) {
            throw new ImportFailure("missing");
        }
        return new Capture(capture, missing, start.getPieces().size(), box, failed);
    }

    /**
     * Rejects an import selection that is invalid for the level's height range
     * or larger than the capture volume limit.
     */
    static void checkImportBounds(BlockPos min, BlockPos max, ServerLevel level) {
        Selection.Box bounds = new Selection.Box(min, max);
        // The level's top is exclusive, hence getMaxY() + 1; 33554432 blocks is 2^25.
        if (Selection.problem(bounds, level.getMinY(), level.getMaxY() + 1) != null
                || bounds.volume() > MAX_CAPTURED_VOLUME) {
            throw new ImportFailure("limit");
        }
    }

    /** Generates a start at the given chunk origin, accepting every biome. */
    private static StructureStart generate(ServerLevel level, Holder.Reference<Structure> structure,
                                           ChunkGenerator generator, RandomState randomState, long seed, ChunkPos origin) {
        return structure.value().generate(structure, level.dimension(), level.registryAccess(), generator,
            generator.getBiomeSource(), randomState, level.getStructureManager(), seed, origin, 0, level, biome -> true);
    }

    private static KineticBlockSnapshot snapshot(CaptureLevel capture) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Long2ObjectMap.Entry<BlockState> entry : capture.written().long2ObjectEntrySet()) {
            if (entry.getValue().isAir()) {
                continue;
            }
            pos.set(BlockPos.getX(entry.getLongKey()), BlockPos.getY(entry.getLongKey()), BlockPos.getZ(entry.getLongKey()));
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // No non-air block was written. This 1×1×1 result makes sample() return null through
        // nonAirCount.
        if (minX == Integer.MAX_VALUE) {
            return KineticBlockSnapshot.builder(1, 1, 1).build();
        }
        int spanX = maxX - minX + 1;
        int spanY = maxY - minY + 1;
        int spanZ = maxZ - minZ + 1;
        // Large layouts are downsampled by a common factor to stay within the cell budget.
        int factor = KineticBlockSnapshot.factorFor(spanX, spanY, spanZ, 4194304L);
        KineticBlockSnapshot.Builder builder = KineticBlockSnapshot.builder(
            (spanX + factor - 1) / factor, (spanY + factor - 1) / factor, (spanZ + factor - 1) / factor)
            .scale(factor);
        for (Long2ObjectMap.Entry<BlockState> entry : capture.written().long2ObjectEntrySet()) {
            BlockState state = entry.getValue();
            if (state.isAir()) {
                continue;
            }
            long key = entry.getLongKey();
            // Several blocks can fall into one downsampled cell; the one iterated last decides
            // what it holds.
            builder.set((BlockPos.getX(key) - minX) / factor,
                (BlockPos.getY(key) - minY) / factor, (BlockPos.getZ(key) - minZ) / factor, state);
        }
        int containers = 0;
        for (Map.Entry<Long, BlockEntity> entry : capture.blockEntities().entrySet()) {
            // Containers are counted at every factor, even when their markers are left out.
            if (CaptureLevel.isContainer(entry.getValue())) {
                containers++;
            }
            // A marker in a downsampled lump would land on whatever rock happens to share its cell.
            if (factor == 1) {
                long key = entry.getKey();
                builder.blockEntity(BlockPos.getX(key) - minX, BlockPos.getY(key) - minY, BlockPos.getZ(key) - minZ,
                    CaptureLevel.idTag(entry.getValue()));
            }
        }
        builder.containers(containers);
        for (Entity entity : capture.entities()) {
            // Entities keep fractional offsets and are placed without dividing by factor, even in
            // downsampled snapshots.
            builder.entity(entity.getX() - minX, entity.getY() - minY, entity.getZ() - minZ, CaptureLevel.idTag(entity));
        }
        return builder.build();
    }
}
