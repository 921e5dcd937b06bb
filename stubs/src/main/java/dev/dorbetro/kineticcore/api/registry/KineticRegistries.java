// Stand-in for the platform's registry access: the members this project calls.
package dev.dorbetro.kineticcore.api.registry;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** Read access to the game's registries. */
public final class KineticRegistries {
    private KineticRegistries() {
    }

    /** The entity type registry. */
    public static View<EntityType<?>> entityTypes() {
        return new View<>(BuiltInRegistries.ENTITY_TYPE);
    }

    /** A read view of one registry. */
    public static final class View<T> {
        private final Registry<T> registry;

        private View(Registry<T> registry) {
            this.registry = registry;
        }

        /** The registered ids. */
        public Set<Identifier> ids() {
            return registry.keySet();
        }

        /** Whether the id is registered. */
        public boolean contains(Identifier id) {
            return registry.containsKey(id);
        }

        /** The value of an id, null when it is not registered. */
        @Nullable
        public T get(Identifier id) {
            return registry.getValue(id);
        }
    }
}
