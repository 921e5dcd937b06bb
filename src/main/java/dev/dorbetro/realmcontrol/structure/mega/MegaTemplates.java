package dev.dorbetro.realmcontrol.structure.mega;

import com.mojang.logging.LogUtils;

import dev.dorbetro.realmcontrol.worldgen.mixin.StructureTemplateAccessor;
import dev.dorbetro.realmcontrol.worldgen.mixin.StructureTemplateManagerAccessor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.slf4j.Logger;

/**
 * Bounded per-manager cache of mega tile templates and their column indices. Entries are evicted
 * least recently used first, by entry count and by total block entries, and evicted templates are
 * also dropped from the manager's own template map.
 */
final class MegaTemplates {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Entries held per template manager. */
    static final int CAPACITY = 64;
    /** Total retained block entries per template manager. */
    static final long BLOCK_BUDGET = 1_048_576;

    /**
     * Weak keys let a discarded template manager take its cache with it.
     */
    private static final Map<StructureTemplateManager, Cache> CACHES = new WeakHashMap<>();

    /** One resident template's column index plus, for tiles whose single palette can be column-addressed, cheap place-time settings. */
    record Entry(StructureTemplate template, int sizeX, int sizeZ, int[] tops, boolean[] bottoms,
                 long blockEntries, @Nullable MegaTilePalettes slices) {
        /**
         * Column arrays are row-major with x fastest: column (3, 2) of a 32-wide tile is index 3 +
         * 2 * 32 = 67.
         */
        int top(int x, int z) {
            return tops[x + z * sizeX];
        }

        boolean standsOnBlock(int x, int z) {
            return bottoms[x + z * sizeX];
        }
    }

    private MegaTemplates() {
    }

    @Nullable
    static Entry get(StructureTemplateManager manager, Identifier id) {
        Cache cache;
        synchronized (CACHES) {
            // The cache lock is taken only after releasing CACHES, so loads for different managers
            // do not contend.
            cache = CACHES.computeIfAbsent(manager, unused -> new Cache(CAPACITY, BLOCK_BUDGET));
        }
        Map<Identifier, Optional<StructureTemplate>> resident = ((StructureTemplateManagerAccessor) manager).realmcontrol_worldgen$templates();

        // Find the template OR claim the right to load this id. A newcomer parks a future here in
        // the SAME critical section its absence was seen in; `loading` is never read without holding
        // the cache monitor, so another thread can only observe the future after it is on the map.
        CompletableFuture<Entry> future;
        boolean loader;
        synchronized (cache) {
            Entry cached = cache.find(id, resident);
            if (cached != null) {
                return cached;
            }
            future = cache.loading.get(id);
            loader = future == null;
            if (loader) {
                future = new CompletableFuture<>();
                cache.loading.put(id, future);
            }
        }
        if (!loader) {
            // A waiter receives the loader's result, including null for a missing tile, or
            // rethrows the loader's failure.
            return future.join();
        }
        try {
            // Load outside the cache monitor.
            Entry loaded = manager.get(id).map(MegaTemplates::entry).orElse(null);
            if (loaded != null) {
                synchronized (cache) {
                    // Only remember a template the manager still holds under this id.
                    if (resident.getOrDefault(id, Optional.empty()).orElse(null) == loaded.template()) {
                        cache.remember(id, loaded, resident);
                    }
                }
            } else if (cache.reported.add(id)) {
                LOGGER.warn("Mega structure tile {} is missing; that part of the structure stays empty", id);
            }
            future.complete(loaded);
            return loaded;
        } catch (RuntimeException | Error error) {
            future.completeExceptionally(error);
            throw error;
        } finally {
            synchronized (cache) {
                // Removes only this call's own future, so a newer load of the same id is left in
                // place.
                cache.loading.remove(id, future);
            }
        }
    }

    /** Access-ordered entries and in-flight loads; guarded by the cache's own monitor. */
    static final class Cache {
        private final LinkedHashMap<Identifier, Entry> recent = new LinkedHashMap<>(16, 0.75f, true);
        private final Map<Identifier, CompletableFuture<Entry>> loading = new HashMap<>();
        private final Set<Identifier> reported = ConcurrentHashMap.newKeySet();
        private final int capacity;
        private final long budget;
        private long residentBlocks;

        Cache(int capacity, long budget) {
            this.capacity = capacity;
            this.budget = budget;
        }

        @Nullable
        Entry find(Identifier id, Map<Identifier, Optional<StructureTemplate>> resident) {
            Entry cached = recent.get(id);
            if (cached != null && resident.getOrDefault(id, Optional.empty()).orElse(null) != cached.template()) {
                // The manager reloaded or discarded; serving this copy would retain a template it no
                // longer owns.
                recent.remove(id);
                residentBlocks -= cached.blockEntries();
                return null;
            }
            return cached;
        }

        void remember(Identifier id, Entry entry, Map<Identifier, Optional<StructureTemplate>> resident) {
            Entry previous = recent.put(id, entry);
            if (previous != null) {
                residentBlocks -= previous.blockEntries();
            }
            residentBlocks += entry.blockEntries();

            Iterator<Map.Entry<Identifier, Entry>> oldest = recent.entrySet().iterator();
            // At least one entry always stays, even if it alone exceeds the block budget, so a
            // single large tile is still cached.
            while (recent.size() > capacity || recent.size() > 1 && residentBlocks > budget) {
                Map.Entry<Identifier, Entry> candidate = oldest.next();
                residentBlocks -= candidate.getValue().blockEntries();
                // Removes the manager's entry only if it still maps to this exact template,
                // leaving a newer reload untouched.
                resident.remove(candidate.getKey(), Optional.of(candidate.getValue().template()));
                oldest.remove();
            }
        }
    }

    static void clear() {
        synchronized (CACHES) {
            CACHES.clear();
        }
    }

    private static Entry entry(StructureTemplate template) {
        Vec3i size = template.getSize();
        // Column indices cover at most one 32-block tile.
        int sizeX = Math.max(1, Math.min(MegaLayout.TILE, size.getX()));
        int sizeZ = Math.max(1, Math.min(MegaLayout.TILE, size.getZ()));
        int[] tops = new int[sizeX * sizeZ];
        boolean[] bottoms = new boolean[sizeX * sizeZ];
        // -1 marks a column with no non-air block.
        Arrays.fill(tops, -1);
        List<StructureTemplate.Palette> palettes = ((StructureTemplateAccessor) template).realmcontrol_worldgen$palettes();
        // Slicing requires a single palette, a tile no larger than 32×32 in x and z, and at least
        // 1024 blocks; smaller tiles are not worth splitting.
        boolean canSlice = palettes.size() == 1 && sizeX == size.getX() && sizeZ == size.getZ()
                && palettes.getFirst().blocks().size() >= 1024;
        if (!palettes.isEmpty()) {
            for (StructureTemplate.StructureBlockInfo block : palettes.getFirst().blocks()) {
                BlockPos position = block.pos();
                if (position.getX() < 0 || position.getX() >= sizeX || position.getZ() < 0 || position.getZ() >= sizeZ) {
                    // Any block outside the clamped columns disables slicing, since the buckets
                    // would miss it.
                    canSlice = false;
                    continue;
                }
                if (block.state().isAir()) {
                    continue;
                }
                int index = position.getX() + position.getZ() * sizeX;
                tops[index] = Math.max(tops[index], position.getY());
                // A column stands on a block only when its lowest layer holds a non-air block
                // without fluid.
                if (position.getY() == 0 && block.state().getFluidState().isEmpty()) {
                    bottoms[index] = true;
                }
            }
        }
        long blocks = 0;
        // The budget counts blocks in every palette, not just the one indexed.
        for (StructureTemplate.Palette palette : palettes) {
            blocks += palette.blocks().size();
        }
        return new Entry(template, sizeX, sizeZ, tops, bottoms, blocks,
                canSlice ? new MegaTilePalettes(palettes.getFirst()) : null);
    }
}
