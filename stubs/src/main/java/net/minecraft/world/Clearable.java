// Stand-in for the game's clearable: the members this project calls.
package net.minecraft.world;

/** Something whose contents can be emptied. */
public interface Clearable {
    /** Empties the contents. */
    void clearContent();
}
