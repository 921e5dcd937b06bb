// Stand-in for the game's item-like: the members this project calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item. */
public interface ItemLike {
    /** The item. */
    Item asItem();
}
