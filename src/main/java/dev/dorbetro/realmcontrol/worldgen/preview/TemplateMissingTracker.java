package dev.dorbetro.realmcontrol.worldgen.preview;

import dev.dorbetro.realmcontrol.util.Nbt;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Which blocks of a template the server does not have.
 * <p>
 * The palette is checked against the block registry once, when the template is loaded, and
 * the unknown block names are counted per template. While recording, placed templates are only
 * collected, and their counts are summed when recording stops.
 */
public final class TemplateMissingTracker {

    /**
     * Unknown block names with their block counts, by template. The key is weak so templates
     * that are no longer used can be collected.
     */
    private static final Map<StructureTemplate, Map<String, Integer>> MISSING =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The templates placed since recording started; null keeps it off. */
    private static final ThreadLocal<Set<StructureTemplate>> PLACED = new ThreadLocal<>();

    private TemplateMissingTracker() {
    }

    /**
     * Records the unknown blocks of a freshly read template. Errors are swallowed: damaged
     * structure data must never break a world load.
     */
    public static void recordLoaded(StructureTemplate template, CompoundTag tag) {
        try {
            ListTag palette = Nbt.compoundList(tag, "palette");
            if (palette.isEmpty()) {
                // Templates with several palettes keep them in "palettes"; only the first one is
                // checked.
                ListTag palettes = tag.get("palettes") instanceof ListTag list ? list : new ListTag();
                if (!palettes.isEmpty() && palettes.get(0) instanceof ListTag first) {
                    palette = first;
                }
            }
            Map<Integer, String> unknown = new LinkedHashMap<>();
            for (int i = 0; i < palette.size(); i++) {
                String name = Nbt.string(Nbt.compoundAt(palette, i), "Name");
                Identifier id = Identifier.tryParse(name);
                // Unparseable names are skipped instead of counted as missing.
                if (id != null && !BuiltInRegistries.BLOCK.containsKey(id)) {
                    unknown.put(i, name);
                }
            }
            if (unknown.isEmpty()) {
                return;
            }
            Map<String, Integer> counts = new LinkedHashMap<>();
            ListTag blocks = Nbt.compoundList(tag, "blocks");
            for (int i = 0; i < blocks.size(); i++) {
                // A block's "state" is an index into the palette, so palette entry i matches
                // blocks whose state is i.
                String name = unknown.get(Nbt.intValue(Nbt.compoundAt(blocks, i), "state"));
                if (name != null) {
                    counts.merge(name, 1, Integer::sum);
                }
            }
            if (!counts.isEmpty()) {
                // Templates with no unknown blocks get no entry, so the map holds only templates
                // that have something to report.
                MISSING.put(template, counts);
            }
        } catch (RuntimeException ignored) {
            // a template that cannot be read is simply not tracked
        }
    }

    /**
     * Notes a placed template while this thread is recording. Nothing more than a set add.
     */
    public static void notePlaced(StructureTemplate template) {
        Set<StructureTemplate> placed = PLACED.get();
        if (placed != null) {
            placed.add(template);
        }
    }

    /**
     * Starts collecting the templates placed on this thread.
     */
    static void startRecording() {
        // An identity set counts a template once per recording no matter how often it is placed,
        // even when templates compare equal.
        PLACED.set(Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /** Ends {@link #startRecording}: unknown block names with their counts summed over all placed templates. */
    static Map<String, Long> stopRecording() {
        Set<StructureTemplate> placed = PLACED.get();
        // Removed here, so this thread stops collecting and the set is not kept alive by the
        // thread.
        PLACED.remove();
        Map<String, Long> result = new LinkedHashMap<>();
        // Stopping without a start gives an empty result.
        if (placed == null) {
            return result;
        }
        // Each template's counts are added once, not once per placement.
        for (StructureTemplate template : new HashSet<>(placed)) {
            Map<String, Integer> counts = MISSING.get(template);
            if (counts != null) {
                counts.forEach((name, count) -> result.merge(name, (long) count, Long::sum));
            }
        }
        return result;
    }
}
