// Stand-in for the game's player inventory: the members this project calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The 36 main slots of a player, slot 0 being the selected hotbar slot. */
public final class Inventory {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));

    /** Puts the stack in the first empty slot; false when none is free. */
    public boolean add(ItemStack stack) {
        // Never merges into matching stacks, as the game does.
        int free = items.indexOf(ItemStack.EMPTY);
        if (free < 0) {
            return false;
        }
        items.set(free, stack);
        return true;
    }

    /** The stack in a slot. */
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** Sets the stack in a slot. */
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
