// Stand-in for the game's item enchantment list: the members this project calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** Enchantments with their levels; saved as a map of enchantment id to level. */
public final class ItemEnchantments {
    /** Saves the enchantments as {@code {"minecraft:sharpness": 3}}. */
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                ItemEnchantments out = new ItemEnchantments();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    Identifier id = Identifier.tryParse(entry.getKey());
                    // Ids resolve only against the four names in the stub Enchantment registry.
                    // The game looks them up in its data-driven enchantment registry, so any other
                    // id that would load there fails the whole parse here.
                    var holder = id == null ? null : Enchantment.REGISTRY.get(id).orElse(null);
                    DataResult<Integer> level = Codec.intRange(1, 255).parse(ops, entry.getValue());
                    if (holder == null || level.result().isEmpty()) {
                        return DataResult.error(() -> "Unknown enchantment or bad level: " + entry.getKey());
                    }
                    out.levels.put(holder, (int) level.result().get());
                }
                return DataResult.success(out);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, T> map = new LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : input.entrySet()) {
                entry.getKey().unwrapKey().ifPresent(
                        key -> map.put(key.identifier().toString(), ops.createInt(entry.getIntValue())));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels = new Object2IntLinkedOpenHashMap<>();

    /** The enchantments and their levels. */
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return levels.object2IntEntrySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments enchantments && enchantments.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }
}
