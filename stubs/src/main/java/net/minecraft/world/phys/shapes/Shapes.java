// Stand-in for the game's block shape factory: the members this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

/** Makes block shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    /** The shape with no box. */
    public static VoxelShape empty() {
        return EMPTY;
    }

    /** The whole block. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** The shape of one box, block-local coordinates 0 to 1. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Reversed bounds give empty here; the game throws.
        return minX >= maxX || minY >= maxY || minZ >= maxZ ? EMPTY
                : new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }
}
