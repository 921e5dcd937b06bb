// Stand-in for the game's player: the members this project calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: a living entity with an inventory, holding slot 0 in the main hand. */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private ItemStack offhand = ItemStack.EMPTY;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    /** The inventory. */
    public Inventory getInventory() {
        return inventory;
    }

    /** The item in the main hand. */
    public ItemStack getMainHandItem() {
        // Always slot 0; the game uses the selected hotbar slot.
        return inventory.getItem(0);
    }

    /** The item in the off hand. */
    public ItemStack getOffhandItem() {
        return offhand;
    }

    /** Puts an item in the off hand. */
    public void setOffhandItem(ItemStack stack) {
        offhand = stack;
    }
}
