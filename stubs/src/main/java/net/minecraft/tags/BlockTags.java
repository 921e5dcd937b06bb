// Stand-in for the game's block tags: the tags this project names, bound to the stand-in's blocks.
package net.minecraft.tags;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** The game's block tags, holding the registered blocks the game's data puts in them. */
public final class BlockTags {
    /**
     * Tags hold only the blocks listed here, and some hold none, unlike the game's fuller data.
     */
    public static final TagKey<Block> DIRT = bind("dirt", "dirt", "grass_block");
    public static final TagKey<Block> SAND = bind("sand", "sand", "suspicious_sand");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = bind("base_stone_overworld", "stone");
    public static final TagKey<Block> LOGS = bind("logs");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> FLOWERS = bind("flowers");
    public static final TagKey<Block> SNOW = bind("snow");
    public static final TagKey<Block> ICE = bind("ice");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String name, String... blocks) {
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.BLOCK.bindTag(tag, List.of(blocks).stream().map(Identifier::withDefaultNamespace).toList());
        return tag;
    }
}
