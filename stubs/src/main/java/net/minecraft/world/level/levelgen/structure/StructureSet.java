// Stand-in for the game's structure set: the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Structures placed together: the placement picks chunks, then the structures are tried there.
 *
 * @param structures the structures with their weights
 * @param placement  where the set places
 */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /** The structure set file: its structures (by id) and its placement. */
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.<StructureSet>mapCodec(i -> i.group(
                    StructureSelectionEntry.CODEC.codec().listOf().fieldOf("structures").forGetter(StructureSet::structures),
                    StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement))
            .apply(i, StructureSet::new)).codec();

    /**
     * A structure of a set.
     *
     * @param structure the registered structure
     * @param weight    its weight, at least 1
     */
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        static final MapCodec<StructureSelectionEntry> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        RegistryFixedCodec.create(Registries.STRUCTURE).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                        Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::weight))
                .apply(i, StructureSelectionEntry::new));
    }
}
