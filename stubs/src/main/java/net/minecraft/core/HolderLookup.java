// Stand-in for the game's holder lookup: the members this project calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Looks registered values up; {@link Provider} gives the lookups of every registry. */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** The registries of a world or of the game. */
    interface Provider {
        /** The registry that key names; throws when there is none. */
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

        /** Ops that encode and decode with these registries. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
