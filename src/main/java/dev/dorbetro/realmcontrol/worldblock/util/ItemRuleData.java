/*
 * Decides whether an ItemStack satisfies an item rule string, and turns stacks back into rule
 * text. matches checks which bracket comes first: a '{' sends the rule to the legacy path, and
 * anything else is parsed with the command ItemParser against the registries from registries().
 * The legacy path compares a few old tags directly, upgrades the remaining tags into components
 * with the data fixer, and compares each component in encoded NBT form. Malformed rule text throws
 * IllegalArgumentException instead of returning false.
 */
package dev.dorbetro.realmcontrol.worldblock.util;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import dev.dorbetro.kineticcore.api.inventory.KineticItemText;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.runtime.KineticServerRuntime;
import dev.dorbetro.realmcontrol.util.Nbt;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Item identity matching against item rule strings in component or legacy NBT syntax. */
public final class ItemRuleData {
    private ItemRuleData() {
    }

    /**
     * Index of whichever of '{' or '[' comes first, or -1 when there is neither; for
     * "minecraft:stone[a]{b}" this is 15, the '['.
     */
    public static int dataStart(String value) {
        int nbt = value.indexOf('{');
        int components = value.indexOf('[');
        return nbt < 0 ? components : components < 0 ? nbt : Math.min(nbt, components);
    }

    public static boolean hasData(ItemStack stack) {
        return !stack.getComponentsPatch().isEmpty();
    }

    /**
     * Only components named in the rule are checked, so a bare "minecraft:stone" matches every
     * stone stack whatever its data. The legacy branch is taken only when '{' comes before any
     * '['.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean matches(String values, ItemStack stack) {
        int data = dataStart(values);
        if (data >= 0 && values.charAt(data) == '{') {
            return matchesLegacy(values, data, stack);
        }
        StringReader reader = new StringReader(values);
        ItemInput parsed;
        try {
            parsed = new ItemParser(registries()).parse(reader);
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (reader.canRead()) throw new IllegalArgumentException("Trailing item rule text");
        if (parsed.item().value() != stack.getItem()) return false;
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : parsed.components().entrySet()) {
            Object actual = stack.get(entry.getKey());
            // An empty value marks a removed component, which matches only stacks that lack it.
            if (entry.getValue().isEmpty()) {
                if (actual != null) return false;
            } else if (entry.getValue().get() instanceof CustomData expected) {
                if (!(actual instanceof CustomData stored)
                        || !NbtUtils.compareNbt(expected.copyTag(), stored.copyTag(), true)) return false;
            } else if (!entry.getValue().get().equals(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text before the data must equal the stack's full registry id including the namespace, so
     * "stone{...}" never matches.
     */
    private static boolean matchesLegacy(String values, int data, ItemStack stack) {
        if (!values.substring(0, data).equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString())) return false;
        CompoundTag rules;
        try {
            rules = TagParser.parseCompoundFully(values.substring(data));
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // compareNbt also requires the same tag class, so "Damage:5" (an int) can match but
        // "Damage:5s" cannot. Unbreakable must be written as a byte, 1b when the component is
        // present. A missing repair cost reads as 0.
        if (rules.contains("Damage")
                && !NbtUtils.compareNbt(rules.get("Damage"), IntTag.valueOf(stack.getDamageValue()), true)) return false;
        if (rules.contains("RepairCost") && !NbtUtils.compareNbt(rules.get("RepairCost"),
                IntTag.valueOf(stack.getOrDefault(DataComponents.REPAIR_COST, 0)), true)) return false;
        if (rules.contains("Unbreakable") && !NbtUtils.compareNbt(rules.get("Unbreakable"),
                ByteTag.valueOf(stack.has(DataComponents.UNBREAKABLE)), true)) return false;
        if (!matchesEnchantments(rules, "Enchantments", stack.get(DataComponents.ENCHANTMENTS))
                || !matchesEnchantments(rules, "StoredEnchantments", stack.get(DataComponents.STORED_ENCHANTMENTS))) {
            return false;
        }
        // The tags already compared are dropped, so the data fixer does not turn them into
        // components that would be compared a second time.
        for (String key : List.of("Damage", "RepairCost", "Unbreakable", "Enchantments", "StoredEnchantments")) {
            rules.remove(key);
        }
        // Wraps the rest as an old-style item stack with id, Count 1 and tag, the shape the
        // ITEM_STACK fix reads. The stack is then upgraded from data version 3465 to the running
        // game's version.
        CompoundTag legacy = new CompoundTag();
        legacy.putString("id", values.substring(0, data));
        legacy.putByte("Count", (byte) 1);
        legacy.put("tag", rules);
        Tag fixed = DataFixers.getDataFixer().update(References.ITEM_STACK,
                new Dynamic<>(NbtOps.INSTANCE, legacy), 3465,
                SharedConstants.getCurrentVersion().dataVersion().version()).getValue();
        if (!(fixed instanceof CompoundTag converted)) return false;
        CompoundTag components = Nbt.compound(converted, "components");
        HolderLookup.Provider lookup = registries();
        // Each converted component must resolve to a registered type and match the stack's value;
        // an unknown id fails the rule instead of being skipped.
        for (String key : Nbt.keys(components)) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(KineticResourceIds.parse(key));
            if (type == null || !matchesEncoded(type, components.get(key), stack.get(type), lookup)) return false;
        }
        return true;
    }

    /**
     * An absent key sets no limit on enchantments, while a present key fails when the stack has no
     * component. The stack's enchantments are rebuilt as a list of {id, lvl}, skipping holders
     * that have no key, and compared partially. Each rule entry must therefore match some stored
     * entry, with lvl written as a short such as lvl:2s.
     */
    private static boolean matchesEnchantments(CompoundTag rules, String key, ItemEnchantments actual) {
        if (!rules.contains(key)) return true;
        if (actual == null) return false;
        ListTag stored = new ListTag();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : actual.entrySet()) {
            var id = entry.getKey().unwrapKey();
            if (id.isEmpty()) continue;
            CompoundTag value = new CompoundTag();
            value.putString("id", id.get().identifier().toString());
            value.putShort("lvl", (short) entry.getIntValue());
            stored.add(value);
        }
        return NbtUtils.compareNbt(rules.get(key), stored, true);
    }

    /**
     * Encodes the stack's value with the component codec and registry-aware NBT ops, then compares
     * it partially with the rule's tag. Rule values for custom name, item name and lore are first
     * decoded and re-encoded, so both sides are in the codec's own output form. If either step
     * fails, the rule fails.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matchesEncoded(DataComponentType<?> type, Tag expected, Object actual,
            HolderLookup.Provider lookup) {
        if (actual == null || type.codec() == null) return false;
        Codec<Object> codec = (Codec<Object>) type.codec();
        RegistryOps<Tag> ops = lookup.createSerializationContext(NbtOps.INSTANCE);
        if (type == DataComponents.CUSTOM_NAME || type == DataComponents.ITEM_NAME || type == DataComponents.LORE) {
            var parsed = codec.parse(ops, expected).result();
            if (parsed.isEmpty()) return false;
            var canonical = codec.encodeStart(ops, parsed.get()).result();
            if (canonical.isEmpty()) return false;
            expected = canonical.get();
        }
        var encoded = codec.encodeStart(ops, actual).result();
        return encoded.isPresent() && NbtUtils.compareNbt(expected, encoded.get(), true);
    }

    /**
     * Uses the running server's registries first. On the client it then tries the loaded level's
     * registries. It finally falls back to built-in registries only, which lack data-driven ones
     * such as enchantments.
     */
    private static HolderLookup.Provider registries() {
        MinecraftServer server = KineticServerRuntime.currentServer();
        if (server != null) return server.registryAccess();
        RegistryAccess client = KineticPlatform.callOnClient(() -> () -> {
            ClientLevel level = KineticClientRuntime.currentLevel();
            return level == null ? null : level.registryAccess();
        }, null);
        return client != null ? client : RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    /**
     * A stack with a non-blank GunId string is formatted as a fresh stack of the same item
     * carrying only the trimmed GunId, so count and all other data are left out; any other stack
     * is formatted in full.
     */
    public static String format(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && Nbt.hasString(data.copyTag(), "GunId")) {
            String gunId = Nbt.string(data.copyTag(), "GunId").trim();
            if (!gunId.isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putString("GunId", gunId);
                ItemStack identity = new ItemStack(stack.getItem());
                identity.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                return KineticItemText.format(identity);
            }
        }
        return KineticItemText.format(stack);
    }
}
