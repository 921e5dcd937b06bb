// Stand-in for the game's item list: a fixed registry of the items the code and tests name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The registered items. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item GLASS = register("glass");
    public static final Item CHEST = register("chest");
    public static final Item STICK = register("stick");
    public static final Item DIAMOND = register("diamond");
    public static final Item BREAD = register("bread");
    public static final Item BOW = register("bow");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item ENCHANTED_BOOK = register("enchanted_book");

    private Items() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item());
    }
}
