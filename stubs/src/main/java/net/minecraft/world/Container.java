// Stand-in for the game's container: the members this project calls.
package net.minecraft.world;

/** Something that holds item stacks in slots. */
public interface Container extends Clearable {
}
