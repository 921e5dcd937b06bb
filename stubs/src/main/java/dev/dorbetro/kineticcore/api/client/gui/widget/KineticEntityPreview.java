// Stand-in for the platform's entity model preview: draws nothing, records the entity type drawn.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Draws an entity model in a box, turning it when hovered; here each draw is recorded by type id. */
public final class KineticEntityPreview {
    private KineticEntityPreview() {
    }

    /** A preview with its own turning state. */
    public static KineticEntityPreview create() {
        return new KineticEntityPreview();
    }

    /** Draws an entity in the box at x, y; cacheKey names the model cache it uses. */
    public void render(KineticGraphics g, Entity entity, String cacheKey, int x, int y, int width, int height,
            boolean hovered) {
        g.entity(EntityType.getKey(entity.getType()).toString(), x, y, width, height);
    }

    /** Draws a default entity of the type with this id in the box at x, y. */
    public void render(KineticGraphics g, String entityId, String cacheKey, int x, int y, int width, int height,
            boolean hovered) {
        g.entity(entityId, x, y, width, height);
    }
}
