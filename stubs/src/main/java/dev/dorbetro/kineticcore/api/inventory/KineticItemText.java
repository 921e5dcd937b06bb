// Stand-in for the platform's item text format: the members this project calls.
package dev.dorbetro.kineticcore.api.inventory;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;

/** Writes an item stack as {@code id[type=snbt,...]} and reads it back. */
public final class KineticItemText {
    private KineticItemText() {
    }

    /** The text of a stack: its item id, then its components in brackets when it has any. */
    @SuppressWarnings("unchecked")
    public static String format(ItemStack stack) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        if (!stack.getComponentsPatch().isEmpty()) {
            StringBuilder parts = new StringBuilder();
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.getComponentsPatch().entrySet()) {
                ((Codec<Object>) entry.getKey().codec()).encodeStart(NbtOps.INSTANCE, entry.getValue()).result()
                        .ifPresent(tag -> parts.append(parts.isEmpty() ? "" : ",")
                                .append(entry.getKey()).append('=').append(tag));
            }
            out.append('[').append(parts).append(']');
        }
        return out.toString();
    }

    /** Reads a stack of one item from its text; throws IllegalArgumentException when malformed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ItemStack parse(String text) {
        StringReader reader = new StringReader(text.trim());
        ItemInput input;
        try {
            input = new ItemParser(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)).parse(reader);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (reader.canRead()) {
            throw new IllegalArgumentException("Trailing item text: " + reader.getRemaining());
        }
        ItemStack stack = new ItemStack(input.item().value());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.components().entrySet()) {
            entry.getValue().ifPresent(value -> stack.set((DataComponentType) entry.getKey(), value));
        }
        return stack;
    }
}
