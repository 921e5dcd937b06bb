// Stand-in for the game's registry access: the members this project calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

/** The registries of a world: the built-in ones and those the data packs fill. */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();
    private final Registry<? extends Registry<?>> parent;

    public RegistryAccess(Registry<? extends Registry<?>> parent) {
        this.parent = parent;
    }

    /** Access over the registries that a registry of registries holds. */
    public static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess(registries);
    }

    /** Adds or replaces a registry of this access. */
    public <T> void put(Registry<T> registry) {
        registries.put(registry.key(), registry);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            registry = parent.getValue(key.identifier());
        }
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.identifier());
        }
        return (Registry<T>) registry;
    }
}
