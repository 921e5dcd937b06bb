// Stand-in for the game's biome: the members this project calls.
package net.minecraft.world.level.biome;

/** A biome; the stand-in carries no climate or effects. */
public final class Biome {
}
