package dev.dorbetro.realmcontrol.structure.mega;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Thread-scoped flag telling whether the chunk currently being generated is covered by a mega structure
 * that suppresses others. While set, every non-mega structure is skipped for that chunk.
 */
public final class MegaCoverage {

    /** Margin passed to {@link MegaStructure#covers} when testing coverage. */
    private static final int MARGIN = 64;

    /**
     * The flag is a ThreadLocal so chunks generated in parallel on worker threads each keep their
     * own coverage state.
     */
    private static final ThreadLocal<Boolean> COVERED = new ThreadLocal<>();

    private MegaCoverage() {}

    public static void begin(RegistryAccess access,
                             ChunkGeneratorStructureState state,
                             ChunkGenerator generator,
                             ChunkAccess chunk) {
        // begin must run before any skip call for the chunk, and end must follow it; otherwise a
        // stale flag from the previous chunk on this thread would apply.
        COVERED.set(covered(access, state, generator, chunk));
    }

    public static void end() {
        // The flag is removed rather than set to false, so after end the skip method reads null
        // and lets every structure through.
        COVERED.remove();
    }

    /**
     * Whether {@code structure} should be dropped for the chunk currently being placed, given the coverage
     * recorded by {@link #begin}. A mega never drops itself.
     */
    public static boolean skip(Structure structure) {
        // When begin was never called, COVERED.get() is null, and Boolean.TRUE.equals treats that
        // as not covered.
        return !(structure instanceof MegaStructure) && Boolean.TRUE.equals(COVERED.get());
    }

    private static boolean covered(RegistryAccess access,
                                   ChunkGeneratorStructureState state,
                                   ChunkGenerator generator,
                                   ChunkAccess chunk) {
        for (Holder<StructureSet> holder : state.possibleStructureSets()) {
            // Only sets placed by MegaPlacement are checked; a MegaStructure under any other
            // placement never suppresses neighbours.
            if (!(holder.value().placement() instanceof MegaPlacement)) continue;
            for (var entry : holder.value().structures()) {
                if (!(entry.structure().value() instanceof MegaStructure mega)) continue;
                if (mega.suppressOthers && mega.covers(access, state, generator, chunk, chunk.getPos(), MARGIN)) return true;
            }
        }
        return false;
    }
}
