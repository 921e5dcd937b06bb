// Stand-in for the game's block mirror: the members this project calls.
package net.minecraft.world.level.block;

/** A mirroring of a structure; the project uses none. */
public enum Mirror {
    /**
     * The game also has LEFT_RIGHT and FRONT_BACK.
     */
    NONE
}
