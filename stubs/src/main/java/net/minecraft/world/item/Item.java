// Stand-in for the game's item: the members this project calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** A kind of item. */
public class Item implements ItemLike {
    public Item() {
        this(new Properties());
    }

    public Item(Properties properties) {
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this));
    }

    /** How an item is made; the stand-in keeps no stack sizes or ids. */
    public static class Properties {
        /** Sets how many fit in one slot. */
        public Properties stacksTo(int size) {
            // Ignored here; the game keeps the size.
            return this;
        }

        /** Sets the item's registry key. */
        public Properties setId(ResourceKey<Item> key) {
            return this;
        }
    }
}
