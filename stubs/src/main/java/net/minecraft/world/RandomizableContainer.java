// Stand-in for the game's lootable container: the members this project calls.
package net.minecraft.world;

/** A container that can be filled from a loot table ({@code LootTable} in its saved data). */
public interface RandomizableContainer extends Container {
}
