// Stand-in for the game's chunk source: the members this project calls.
package net.minecraft.world.level.chunk;

/** Where a level's chunks come from. */
public abstract class ChunkSource {
}
