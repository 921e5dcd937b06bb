// Stand-in for the game's creative inventory tab: the members this project calls.
package net.minecraft.world.item;

/** A tab of the creative inventory. */
public final class CreativeModeTab {
}
