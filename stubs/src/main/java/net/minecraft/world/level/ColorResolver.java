// Stand-in for the game's biome colour resolver: the members this project calls.
package net.minecraft.world.level;

/** Picks a tint from a biome; the stand-in game tints nothing. */
public interface ColorResolver {
}
