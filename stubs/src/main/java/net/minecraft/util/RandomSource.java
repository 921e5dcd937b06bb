// Stand-in for the game's random source: the members this project calls.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A seeded source of random numbers. */
public interface RandomSource {
    /** A source with the game's legacy (linear congruential) sequence for the seed. */
    static RandomSource create(long seed) {
        return new LegacyRandomSource(seed);
    }

    /** Restarts the sequence from a seed. */
    void setSeed(long seed);

    /** An int in {@code 0..bound-1}. */
    int nextInt(int bound);

    /** Any long. */
    long nextLong();

    /** A float in {@code [0, 1)}. */
    float nextFloat();
}
