// Stand-in for the game's entity dimensions: the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

/** The width and height of an entity's box. */
public record EntityDimensions(float width, float height) {
    /** The box of an entity standing at the position: centred on x and z, from y up. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
