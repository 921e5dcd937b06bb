// Stand-in for the game's block list: a fixed registry of the blocks the code and tests name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** The registered blocks. */
public final class Blocks {
    private static final Property<String> FACING = Property.of("facing", "north", "south", "west", "east");
    private static final Property<Integer> LEVEL = Property.range("level", 0, 15);
    private static final Property<String> ORIENTATION = Property.of("orientation", "north_up", "down_east",
            "down_north", "down_south", "down_west", "up_east", "up_north", "up_south", "up_west", "west_up",
            "east_up", "south_up");

    public static final Block AIR = register("air", new Block(MapColor.NONE, false));
    public static final Block CAVE_AIR = register("cave_air", new Block(MapColor.NONE, false));
    public static final Block STONE = register("stone", new Block(MapColor.STONE, false));
    public static final Block DIRT = register("dirt", new Block(MapColor.DIRT, false));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(MapColor.GRASS, false));
    public static final Block BEDROCK = register("bedrock", new Block(MapColor.STONE, false));
    public static final Block SAND = register("sand", new Block(MapColor.SAND, false));
    public static final Block WATER = register("water", new Block(MapColor.WATER, false, LEVEL));
    public static final Block LAVA = register("lava", new Block(MapColor.FIRE, false, LEVEL));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(MapColor.WOOD, false));
    public static final Block GLASS = register("glass", new Block(MapColor.NONE, false));
    /**
     * The chest here has only the facing property, with north first and so the default; the game's
     * chest also has type and waterlogged properties, so its states carry more values than these.
     */
    public static final Block CHEST = register("chest",
            new BaseEntityBlock(MapColor.WOOD, () -> BlockEntityType.CHEST, FACING));
    public static final Block SPAWNER = register("spawner",
            new BaseEntityBlock(MapColor.STONE, () -> BlockEntityType.MOB_SPAWNER));
    public static final Block JIGSAW = register("jigsaw",
            new BaseEntityBlock(MapColor.COLOR_LIGHT_GRAY, () -> BlockEntityType.JIGSAW, ORIENTATION));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(MapColor.NONE, false));
    public static final Block BARRIER = register("barrier", new Block(MapColor.NONE, false));
    public static final Block CLAY = register("clay", new Block(MapColor.CLAY, false));
    public static final Block GRAVEL = register("gravel", new Block(MapColor.STONE, false));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand",
            new BaseEntityBlock(MapColor.SAND, () -> BlockEntityType.BRUSHABLE_BLOCK));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel",
            new BaseEntityBlock(MapColor.STONE, () -> BlockEntityType.BRUSHABLE_BLOCK));
    public static final Block STRUCTURE_BLOCK = register("structure_block",
            new BaseEntityBlock(MapColor.COLOR_LIGHT_GRAY, () -> BlockEntityType.STRUCTURE_BLOCK));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
