/*
 * Checks ItemRuleData's rule strings against item stacks built from item text. Rules in the
 * bracketed component form and in the legacy brace form either match, fail, or throw
 * IllegalArgumentException when they are malformed. format turns a stack back into a rule that
 * matches it. Stacks come from KineticItemText.parse or are built directly, so each case depends
 * only on the rule text.
 */
package dev.dorbetro.realmcontrol.worldblock.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.inventory.KineticItemText;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class ItemRuleDataTest {
    @Test
    void matchesComponentRules() {
        ItemStack bow = KineticItemText.parse("minecraft:bow[damage=2,custom_data={tier:3}]");
        assertTrue(ItemRuleData.matches("minecraft:bow", bow));
        assertTrue(ItemRuleData.matches("minecraft:bow[damage=2]", bow));
        assertTrue(ItemRuleData.matches("minecraft:bow[custom_data={tier:3}]", bow));
        assertFalse(ItemRuleData.matches("minecraft:bow[damage=3]", bow));
        // The negated component requires damage to be absent, and the bow has damage=2, so the
        // rule fails.
        assertFalse(ItemRuleData.matches("minecraft:bow[!damage]", bow));
        assertFalse(ItemRuleData.matches("minecraft:stick", bow));
        // Text after the closing bracket is not ignored; the whole rule must parse.
        assertThrows(IllegalArgumentException.class, () -> ItemRuleData.matches("minecraft:bow[damage=2] extra", bow));
        assertThrows(IllegalArgumentException.class, () -> ItemRuleData.matches("minecraft:bow[nope=1]", bow));
        // "minecraft:bow" is 13 characters long, so the data starts at the opening bracket right
        // after the item id, not at the later brace.
        assertEquals(13, ItemRuleData.dataStart("minecraft:bow[damage=2]{x:1}"));
    }

    @Test
    void matchesLegacyRules() {
        ItemStack sword = KineticItemText.parse(
                "minecraft:iron_sword[damage=5,enchantments={\"minecraft:sharpness\":3},custom_data={owner:\"ann\"}]");
        assertTrue(ItemRuleData.matches("minecraft:iron_sword{Damage:5}", sword));
        // The same value with a byte suffix does not match, so the number type written in a legacy
        // tag counts as well as its value.
        assertFalse(ItemRuleData.matches("minecraft:iron_sword{Damage:5b}", sword));
        assertTrue(ItemRuleData.matches("minecraft:iron_sword{Enchantments:[{id:\"minecraft:sharpness\",lvl:3s}]}", sword));
        assertFalse(ItemRuleData.matches("minecraft:iron_sword{Enchantments:[{id:\"minecraft:sharpness\",lvl:2s}]}", sword));
        assertTrue(ItemRuleData.matches("minecraft:iron_sword{owner:\"ann\"}", sword));
        assertFalse(ItemRuleData.matches("minecraft:iron_sword{owner:\"bob\"}", sword));
        // Without its namespace the item id does not match.
        assertFalse(ItemRuleData.matches("iron_sword{Damage:5}", sword));
        assertThrows(IllegalArgumentException.class, () -> ItemRuleData.matches("minecraft:iron_sword{Damage:}", sword));
    }

    @Test
    void formatsARuleThatMatchesItsStack() {
        ItemStack bow = KineticItemText.parse("minecraft:bow[damage=7]");
        String rule = ItemRuleData.format(bow);
        assertEquals("minecraft:bow[minecraft:damage=7]", rule);
        assertTrue(ItemRuleData.matches(rule, bow));
        assertTrue(ItemRuleData.hasData(bow));
        assertFalse(ItemRuleData.hasData(new ItemStack(Items.BOW)));

        CompoundTag gun = new CompoundTag();
        gun.putString("GunId", " rifle ");
        gun.putInt("Ammo", 4);
        ItemStack stack = new ItemStack(Items.STICK);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(gun));
        stack.set(DataComponents.DAMAGE, 3);
        // Only the custom data survives formatting here. The GunId value is trimmed of its spaces,
        // while the Ammo key and the damage component are left out of the rule.
        assertEquals("minecraft:stick[minecraft:custom_data={GunId:\"rifle\"}]", ItemRuleData.format(stack));
    }
}
