// Stand-in for the game's per-level noise state: the members this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise of one level's generation; the stand-in terrain is flat, so it carries only the climate sampler. */
public final class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    /** The climate sampler biome sources read. */
    public Climate.Sampler sampler() {
        return sampler;
    }
}
