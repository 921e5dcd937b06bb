// Stand-in for the game's item stack: the members this project calls; saves and loads its NBT.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/** A count of an item with the components set on it. */
public final class ItemStack {
    /** No item. */
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    /** The item; air for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /** Whether the stack holds that item. */
    public boolean is(Item other) {
        return getItem() == other;
    }

    /** The count. */
    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    /** Whether the stack holds nothing. */
    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    /** The components set on the stack, by type. */
    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        return Collections.unmodifiableMap(components);
    }

    /** The value of a component, null when it is not set. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack; the game also returns the item's default components.
        return (T) components.get(type);
    }

    /** The value of a component, or the fallback when it is not set. */
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    /** Whether a component is set. */
    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component; null removes it. */
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
    }

    /** The name shown: the custom name, else the item name, else the item's translation key. */
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        if (name != null) {
            return name;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(getItem());
        // A literal of the key, where the game gives a translatable component.
        return Component.literal((getItem() instanceof BlockItem ? "block." : "item.") + id.getNamespace() + "."
                + id.getPath());
    }

    /** The damage taken. */
    public int getDamageValue() {
        // Not clamped to the max damage, as the game does.
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    /** The stack as {@code {id, count, components}}. */
    @SuppressWarnings("unchecked")
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(getItem())));
        tag.putInt("count", getCount());
        if (!components.isEmpty()) {
            CompoundTag saved = new CompoundTag();
            components.forEach((type, value) -> ((Codec<Object>) type.codec())
                    .encodeStart(NbtOps.INSTANCE, value).result()
                    .ifPresent(encoded -> saved.put(type.toString(), encoded)));
            tag.put("components", saved);
        }
        return tag;
    }

    /** Reads a stack saved by {@link #save}; an unknown item gives the empty stack. */
    @SuppressWarnings("unchecked")
    public static ItemStack parse(CompoundTag tag) {
        Item item = tag.get("id") instanceof StringTag id
                ? BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id.value())) : null;
        if (item == null) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, tag.get("count") instanceof NumericTag count ? count.intValue() : 1);
        if (tag.get("components") instanceof CompoundTag saved) {
            for (String key : saved.keySet()) {
                DataComponentType<Object> type = (DataComponentType<Object>)
                        BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.tryParse(key));
                Tag value = saved.get(key);
                if (type != null) {
                    type.codec().parse(NbtOps.INSTANCE, value).result().ifPresent(v -> stack.set(type, v));
                }
            }
        }
        return stack;
    }
}
