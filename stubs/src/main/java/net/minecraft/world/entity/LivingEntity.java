// Stand-in for the game's living entity: the members this project calls; saves and loads its NBT.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health, a max-health attribute and equipment. */
public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The entity's attribute of that id, null when it has none. */
    @Nullable
    public AttributeInstance getAttribute(String attribute) {
        // Only max health exists here; the game's living entities have many more attributes.
        return Attributes.MAX_HEALTH.equals(attribute) ? maxHealth : null;
    }

    /** The max-health attribute's value. */
    public float getMaxHealth() {
        // Base value only; the game adds the attribute's modifiers.
        return (float) maxHealth.getBaseValue();
    }

    /** Sets the health, capped at the max-health attribute. */
    public void setHealth(float value) {
        health = (float) Math.max(0, Math.min(value, maxHealth.getBaseValue()));
    }

    /** Whether the entity has health left. */
    public boolean isAlive() {
        return health > 0;
    }

    /** The item in a slot, empty when there is none. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts an item in a slot; an empty item clears it. */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack.isEmpty()) {
            equipment.remove(slot);
        } else {
            equipment.put(slot, stack);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.get("attributes") instanceof ListTag attributes) {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributes.get(i) instanceof CompoundTag attribute
                        && attribute.get("id") instanceof StringTag id
                        && Attributes.MAX_HEALTH.equals(id.value()) && attribute.get("base") != null) {
                    maxHealth.setBaseValue(number(attribute.get("base")));
                }
            }
            tag.remove("attributes");
        }
        if (tag.get("Health") != null) {
            // Not capped here, unlike the game, which goes through setHealth.
            health = (float) number(tag.get("Health"));
            tag.remove("Health");
        }
        if (tag.get("equipment") instanceof CompoundTag saved) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (saved.get(slot.getName()) instanceof CompoundTag item) {
                    setItemSlot(slot, ItemStack.parse(item));
                }
            }
            tag.remove("equipment");
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        ListTag attributes = new ListTag();
        CompoundTag max = new CompoundTag();
        max.putString("id", Attributes.MAX_HEALTH);
        max.putDouble("base", maxHealth.getBaseValue());
        attributes.add(max);
        tag.put("attributes", attributes);
        if (!equipment.isEmpty()) {
            CompoundTag saved = new CompoundTag();
            equipment.forEach((slot, stack) -> saved.put(slot.getName(), stack.save()));
            tag.put("equipment", saved);
        }
    }
}
