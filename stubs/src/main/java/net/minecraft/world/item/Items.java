// Stand-in for the game's item list: a fixed registry of the items the code and tests name and of block items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The registered items. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = registerBlock("stone");
    public static final Item DIRT = registerBlock("dirt");
    public static final Item OAK_PLANKS = registerBlock("oak_planks");
    public static final Item GLASS = registerBlock("glass");
    public static final Item CHEST = registerBlock("chest");
    public static final Item GRASS_BLOCK = registerBlock("grass_block");
    public static final Item BEDROCK = registerBlock("bedrock");
    public static final Item SAND = registerBlock("sand");
    public static final Item SPAWNER = registerBlock("spawner");
    public static final Item JIGSAW = registerBlock("jigsaw");
    public static final Item STRUCTURE_VOID = registerBlock("structure_void");
    public static final Item BARRIER = registerBlock("barrier");
    public static final Item STRUCTURE_BLOCK = registerBlock("structure_block");
    public static final Item CLAY = registerBlock("clay");
    public static final Item GRAVEL = registerBlock("gravel");
    public static final Item SUSPICIOUS_SAND = registerBlock("suspicious_sand");
    public static final Item SUSPICIOUS_GRAVEL = registerBlock("suspicious_gravel");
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

    /**
     * Each block item here is built without a block, so getBlock finds its block by looking up
     * this item's id. In the game, a BlockItem holds the block it was made with.
     */
    private static Item registerBlock(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new BlockItem());
    }
}
