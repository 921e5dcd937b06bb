// Stand-in for the game's block shape: the members this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** The boxes a block's shape is made of, in block-local coordinates 0 to 1. */
public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Whether the shape has no box. */
    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The boxes. */
    public List<AABB> toAabbs() {
        return boxes;
    }
}
