// Stand-in for the game's enchantment: a fixed registry of the enchantments tests name.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** An enchantment. */
public final class Enchantment {
    /** The known enchantments. */
    public static final Registry<Enchantment> REGISTRY = new Registry<>(Registries.ENCHANTMENT);

    static {
        // Only these four exist here.
        for (String name : new String[] {"sharpness", "unbreaking", "protection", "efficiency"}) {
            REGISTRY.add(Identifier.withDefaultNamespace(name), new Enchantment());
        }
    }
}
