// Stand-in for the game's loaded-entity processor: the members this project calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

/** Changes or drops each entity as it is loaded. */
@FunctionalInterface
public interface EntityProcessor {
    /** Keeps every entity as it is. */
    EntityProcessor NOP = entity -> entity;

    /** The entity to keep, or null to drop it. */
    @Nullable
    Entity process(Entity entity);
}
