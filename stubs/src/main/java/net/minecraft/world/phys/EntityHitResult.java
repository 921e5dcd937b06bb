// Stand-in for the game's entity hit result: the members this project calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray that met an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    /** A hit on the entity, at its position. */
    public EntityHitResult(Entity entity) {
        super(entity.position());
        this.entity = entity;
    }

    /** The entity hit. */
    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
