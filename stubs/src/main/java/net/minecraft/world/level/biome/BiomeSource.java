// Stand-in for the game's biome source: the members this project calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;

/** The biomes a level can hold. */
public class BiomeSource {
    private final Set<Holder<Biome>> biomes;

    public BiomeSource(Set<Holder<Biome>> biomes) {
        this.biomes = new LinkedHashSet<>(biomes);
    }

    /** The biome at a biome cell: the stand-in places its first biome everywhere. */
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biomes.iterator().next();
    }

    /** Every biome this source may place. */
    public Set<Holder<Biome>> possibleBiomes() {
        return biomes;
    }
}
