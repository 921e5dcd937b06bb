// Stand-in for the game's structure placement state of a chunk generator: the members this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The world seed, the noise and the structure sets a level's generator may place. */
public final class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    private ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.possibleStructureSets = List.copyOf(sets);
    }

    /** The state of a level: the registered sets with a structure that may start in one of the source's biomes. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
                                                               Registry<StructureSet> structureSets) {
        List<Holder<StructureSet>> sets = new ArrayList<>();
        for (Identifier id : structureSets.keySet()) {
            Holder<StructureSet> set = structureSets.get(id).orElseThrow();
            if (set.value().structures().stream().anyMatch(entry ->
                    biomeSource.possibleBiomes().stream().anyMatch(entry.structure().value().biomes()::contains))) {
                sets.add(set);
            }
        }
        return new ChunkGeneratorStructureState(randomState, seed, sets);
    }

    /** The sets the generator tries, in registry order. */
    public List<Holder<StructureSet>> possibleStructureSets() {
        return possibleStructureSets;
    }

    /** The world seed. */
    public long getLevelSeed() {
        return levelSeed;
    }

    /** The level's noise. */
    public RandomState randomState() {
        return randomState;
    }

    /** Whether the set places in a chunk within {@code range} chunks of x, z. */
    public boolean hasStructureChunkInRange(Holder<StructureSet> set, int chunkX, int chunkZ, int range) {
        StructurePlacement placement = set.value().placement();
        for (int x = chunkX - range; x <= chunkX + range; x++) {
            for (int z = chunkZ - range; z <= chunkZ + range; z++) {
                if (placement.isStructureChunk(this, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }
}
