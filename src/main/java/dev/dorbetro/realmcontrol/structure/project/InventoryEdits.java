/*
 * Extracts and checks the editable Items list from a container's saved data. fixedItems offers
 * only containers without a loot table. parse and valid accept only SNBT holding nothing but a
 * well-formed Items list, and fits checks its slots against the container's capacity.
 */
package dev.dorbetro.realmcontrol.structure.project;

import dev.dorbetro.realmcontrol.util.Nbt;

import java.util.BitSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.Identifier;

public final class InventoryEdits {
    private InventoryEdits() {
    }

    @Nullable
    public static CompoundTag fixedItems(@Nullable CompoundTag entity) {
        if (entity == null || entity.get("LootTable") != null
                || entity.get("loot_table") != null
                || !(entity.get("Items") instanceof ListTag items)) {
            return null;
        }
        CompoundTag itemsOnly = new CompoundTag();
        itemsOnly.put("Items", items.copy());
        return itemsOnly;
    }

    @Nullable
    public static CompoundTag parse(String snbt) {
        CompoundTag data = EntityEdits.parse(snbt);
        return valid(data) ? data : null;
    }

    public static boolean valid(@Nullable CompoundTag data) {
        if (data == null || !Nbt.keys(data).equals(Set.of("Items"))
                || !(data.get("Items") instanceof ListTag items)) {
            return false;
        }
        BitSet slots = new BitSet();
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof CompoundTag item)
                    || !(item.get("Slot") instanceof NumericTag)
                    || Nbt.string(item, "id").isBlank()
                    || Identifier.tryParse(Nbt.string(item, "id")) == null) {
                return false;
            }
            // Slot values from -128 to 255 are allowed and folded into 0..255 with & 0xff, so -1
            // becomes 255 and collides with an explicit 255. Any repeated slot fails.
            int raw = Nbt.intValue(item, "Slot");
            int slot = raw & 0xff;
            if (raw < Byte.MIN_VALUE || raw > 255 || slots.get(slot)) {
                return false;
            }
            slots.set(slot);
        }
        return true;
    }

    static boolean fits(CompoundTag data, CompoundTag original) {
        // Capacity comes from the original block entity's id. Other ids get 256, which every slot
        // folded by & 0xff passes. For a chest, slot 27 fails.
        int slots = switch (Nbt.string(original, "id")) {
            case "minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel",
                 "minecraft:shulker_box" -> 27;
            case "minecraft:dispenser", "minecraft:dropper" -> 9;
            case "minecraft:hopper", "minecraft:brewing_stand" -> 5;
            case "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker" -> 3;
            default -> 256;
        };
        ListTag items = Nbt.compoundList(data, "Items");
        for (int i = 0; i < items.size(); i++) {
            if ((Nbt.intValue(Nbt.compoundAt(items, i), "Slot") & 0xff) >= slots) {
                return false;
            }
        }
        return true;
    }
}
