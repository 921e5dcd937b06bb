// Stand-in for the game's block tint source: the members this project calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Gives the tint of one tint index of a block's model. */
@FunctionalInterface
public interface BlockTintSource {
    /** The 0xRRGGBB tint for the state. */
    int color(BlockState state);
}
