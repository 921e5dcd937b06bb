// Stand-in for the game's chunk generator: the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

/** Makes a level's terrain from its biome source. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** The biomes this generator places. */
    public BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
