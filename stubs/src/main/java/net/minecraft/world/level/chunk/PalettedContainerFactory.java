// Stand-in for the game's section storage factory: the members this project calls.
package net.minecraft.world.level.chunk;

/** Makes the block and biome storage of chunk sections; stand-in chunks keep their blocks in maps. */
public final class PalettedContainerFactory {
}
