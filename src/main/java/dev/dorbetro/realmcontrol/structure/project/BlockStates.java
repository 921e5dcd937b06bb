/*
 * Converts block states to and from command-style text such as
 * "minecraft:oak_stairs[facing=north]", and splits that text into block id and properties. Only
 * parse consults the block registry; blockId and properties just scan the string.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStates {
    public static final String AIR = "minecraft:air";

    private BlockStates() {
    }

    public static String serialize(BlockState state) {
        return BlockStateParser.serialize(state);
    }

    /**
     * Returns null instead of throwing for unknown blocks, bad properties or syntax errors; the
     * false argument disallows NBT in the text.
     */
    @Nullable
    public static BlockState parse(String value) {
        try {
            return BlockStateParser.parseForBlock(lookup(), value, false).blockState();
        } catch (CommandSyntaxException | RuntimeException ex) {
            return null;
        }
    }

    public static String blockId(String state) {
        int i = state.indexOf('[');
        return i < 0 ? state : state.substring(0, i);
    }

    /**
     * Reads between the first '[' and the last ']' and keeps insertion order; a pair with no key
     * before '=' is skipped. Example: "a[facing=north, half=top]" gives {facing=north, half=top},
     * and text with no brackets gives an empty map.
     */
    public static Map<String, String> properties(String state) {
        Map<String, String> out = new LinkedHashMap<>();
        int start = state.indexOf('[');
        int end = state.lastIndexOf(']');
        if (start < 0 || end <= start) {
            return out;
        }
        for (String pair : state.substring(start + 1, end).split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return out;
    }

    public static HolderLookup<Block> lookup() {
        return BuiltInRegistries.BLOCK;
    }
}
