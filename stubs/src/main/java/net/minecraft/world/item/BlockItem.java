// Stand-in for the game's block item: the members this project calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The item of a block; it is registered under its block's id. */
public class BlockItem extends Item {
    /** The block registered under this item's id, air when there is none. */
    public Block getBlock() {
        // Looked up by id, not stored.
        Block block = BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(this));
        return block == null ? Blocks.AIR : block;
    }
}
