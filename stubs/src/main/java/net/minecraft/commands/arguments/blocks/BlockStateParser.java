// Stand-in for the game's block state parser: the members this project calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads and writes block states as {@code namespace:id[property=value,...]}. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** A parsed state with the properties the text named and its block entity data. */
    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties,
            @Nullable CompoundTag nbt) {
    }

    /** Writes a state: its block id, then its properties in brackets when it has any. */
    public static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getProperties().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Property<?> property : state.getProperties()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(property.getName()).append('=').append(valueName(state, property));
            }
            out.append(']');
        }
        return out.toString();
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** Parses a state; an unknown block, property or value, or a malformed text, fails. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String text, boolean allowNbt)
            throws CommandSyntaxException {
        String rest = text.trim();
        int bracket = rest.indexOf('[');
        int brace = rest.indexOf('{');
        int idEnd = bracket >= 0 ? bracket : brace >= 0 ? brace : rest.length();
        Identifier id = Identifier.tryParse(rest.substring(0, idEnd));
        Block block = id == null ? null : ((Registry<Block>) lookup).getValue(id);
        if (block == null) {
            throw new CommandSyntaxException("Unknown block type '" + rest.substring(0, idEnd) + "'");
        }
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> named = new LinkedHashMap<>();
        int at = idEnd;
        if (at < rest.length() && rest.charAt(at) == '[') {
            int close = rest.indexOf(']', at);
            if (close < 0) {
                throw new CommandSyntaxException("Expected end of properties in '" + text + "'");
            }
            String body = rest.substring(at + 1, close).trim();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq < 0) {
                        throw new CommandSyntaxException("Expected value for property in '" + text + "'");
                    }
                    String key = pair.substring(0, eq).trim();
                    Property property = property(block, key);
                    if (property == null) {
                        throw new CommandSyntaxException("Block " + id + " does not have property '" + key + "'");
                    }
                    Comparable value = (Comparable) property.getValue(pair.substring(eq + 1).trim()).orElse(null);
                    if (value == null) {
                        throw new CommandSyntaxException("Block " + id + " does not accept '" + pair.trim() + "'");
                    }
                    state = state.setValue(property, value);
                    // A property named twice is accepted in this stub, the later value replacing
                    // the earlier, unlike the game's parser, which rejects a property set more
                    // than once.
                    named.put(property, value);
                }
            }
            at = close + 1;
        }
        CompoundTag nbt = null;
        if (at < rest.length()) {
            if (!allowNbt || rest.charAt(at) != '{') {
                throw new CommandSyntaxException("Unexpected trailing data in '" + text + "'");
            }
            nbt = TagParser.parseCompoundFully(rest.substring(at));
        }
        return new BlockResult(state, named, nbt);
    }

    @Nullable
    private static Property<?> property(Block block, String name) {
        for (Property<?> property : block.properties()) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
