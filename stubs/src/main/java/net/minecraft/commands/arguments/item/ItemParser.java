// Stand-in for the game's item argument parser: the members this project calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Reads {@code id[type=value,!type,...]}, each value as SNBT decoded by its component's codec. */
public final class ItemParser {
    /**
     * The registries are ignored in this stub; the game's parser keeps them to look up items and
     * to decode component values.
     */
    public ItemParser(HolderLookup.Provider registries) {
    }

    /** Reads an item and its components at the reader's cursor. */
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        Identifier id = readId(reader);
        Holder<Item> item = BuiltInRegistries.ITEM.get(id).orElseThrow(() -> error(reader, "Unknown item '" + id + "'"));
        Map<DataComponentType<?>, Optional<?>> components = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                boolean removed = reader.peek() == '!';
                if (removed) {
                    reader.skip();
                }
                Identifier typeId = readId(reader);
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                if (type == null) {
                    throw error(reader, "Unknown component '" + typeId + "'");
                }
                if (components.containsKey(type)) {
                    throw error(reader, "Component '" + typeId + "' named twice");
                }
                reader.skipWhitespace();
                if (removed) {
                    components.put(type, Optional.empty());
                } else {
                    reader.expect('=');
                    reader.skipWhitespace();
                    Tag value = TagParser.parseValueAsArgument(reader);
                    // Decoding uses plain NBT ops here, not the registry-aware ops the game's
                    // parser uses, so values that name registry entries may not decode as they do
                    // in the game.
                    Object decoded = type.codec().parse(NbtOps.INSTANCE, value).result()
                            .orElseThrow(() -> error(reader, "Malformed component '" + typeId + "'"));
                    components.put(type, Optional.of(decoded));
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw error(reader, "Expected ',' or ']'");
                }
            }
            reader.expect(']');
        }
        return new ItemInput(item, components);
    }

    private static Identifier readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && Identifier.tryParse(String.valueOf(reader.peek())) != null
                || reader.canRead() && reader.peek() == ':') {
            reader.skip();
        }
        Identifier id = Identifier.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null || reader.getCursor() == start) {
            throw error(reader, "Expected an identifier");
        }
        return id;
    }

    private static CommandSyntaxException error(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
