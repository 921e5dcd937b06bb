// Stand-in for the game's climate noise: the members this project calls.
package net.minecraft.world.level.biome;

/** Climate noise; the stand-in biome sources do not read it. */
public final class Climate {
    private Climate() {
    }

    /** Samples the climate at a position. */
    public static final class Sampler {
    }
}
