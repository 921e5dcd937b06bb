// Stand-in for the platform's item registration: the members this project calls.
package dev.dorbetro.kineticcore.api.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Registers a mod's items; the stand-in registers at once. */
public final class KineticItems {
    private KineticItems() {
    }

    /** Registers the item the factory makes under the id. */
    public static KineticRegistryHandle<Item> register(Identifier id, Supplier<Item> factory) {
        return new KineticRegistryHandle<>(Registry.register(BuiltInRegistries.ITEM, id, factory.get()));
    }
}
