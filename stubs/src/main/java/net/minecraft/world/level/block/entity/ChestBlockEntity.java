// Stand-in for the game's chest block entity: saves and loads its items.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A chest: 27 slots saved as {@code Items}, each stack with its {@code Slot}; while a {@code LootTable} is set
 * the items are not saved, as in the game.
 */
public class ChestBlockEntity extends BlockEntity implements RandomizableContainer {
    private static final int SIZE = 27;

    private final ItemStack[] items = new ItemStack[SIZE];

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    protected void loadAdditional(CompoundTag tag) {
        Arrays.fill(items, ItemStack.EMPTY);
        // Items load here even while a loot table is set; the game skips them then.
        ListTag saved = tag.getListOrEmpty("Items");
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag item = saved.getCompoundOrEmpty(i);
            int slot = item.getByteOr("Slot", (byte) 0) & 255;
            if (slot < SIZE) {
                items[slot] = ItemStack.parse(item);
            }
        }
        tag.remove("Items");
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        if (tag.contains("LootTable")) {
            return;
        }
        ListTag saved = new ListTag();
        for (int slot = 0; slot < SIZE; slot++) {
            if (!items[slot].isEmpty()) {
                CompoundTag item = items[slot].save();
                item.putByte("Slot", (byte) slot);
                saved.add(item);
            }
        }
        tag.put("Items", saved);
    }
}
