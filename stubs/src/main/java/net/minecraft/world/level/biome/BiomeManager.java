// Stand-in for the game's biome manager: the members this project calls.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;

import net.minecraft.core.Holder;

/** Looks biomes up for a level from its noise biomes and a hashed seed. */
public class BiomeManager {
    private final NoiseBiomeSource source;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource source, long biomeZoomSeed) {
        this.source = source;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    /** The seed hashed as the game hashes it for biome lookups. */
    public static long obfuscateSeed(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }

    /** Gives the biome of a 4 by 4 by 4 cell, in quarter-block coordinates. */
    public interface NoiseBiomeSource {
        /** The biome of the cell. */
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
