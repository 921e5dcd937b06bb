// Stand-in for the game's item: the members this project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** A kind of item. */
public class Item implements ItemLike {
    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this));
    }
}
