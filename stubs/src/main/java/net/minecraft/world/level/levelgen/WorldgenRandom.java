// Stand-in for the game's world-generation random: the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A random source with the game's seeding rules for structures. */
public class WorldgenRandom implements RandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        this.randomSource = randomSource;
    }

    /** Seeds for the large features of one chunk. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong();
        long b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    /** Seeds for one spread region of a structure set with its salt. */
    public void setLargeFeatureWithSalt(long seed, int regionX, int regionZ, int salt) {
        setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + seed + salt);
    }

    @Override
    public void setSeed(long seed) {
        randomSource.setSeed(seed);
    }

    @Override
    public int nextInt(int bound) {
        return randomSource.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return randomSource.nextLong();
    }

    @Override
    public float nextFloat() {
        return randomSource.nextFloat();
    }
}
