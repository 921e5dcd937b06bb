// Stand-in for the game's axis-aligned box: the members this project calls.
package net.minecraft.world.phys;

import java.util.Arrays;
import java.util.Optional;

/** An immutable box between two corners; the constructor sorts the corners. */
public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    /** The box grown by the amount on every side. */
    public AABB inflate(double amount) {
        return new AABB(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
    }

    /** Whether the point lies inside: min sides included, max sides excluded. */
    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x < maxX && point.y >= minY && point.y < maxY
                && point.z >= minZ && point.z < maxZ;
    }

    /** Whether the point lies inside: min sides included, max sides excluded. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    /** Whether the boxes overlap; boxes that only touch do not. */
    public boolean intersects(AABB other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    /** The middle of the box. */
    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /**
     * Where the segment from {@code from} to {@code to} first enters the box through one of its
     * faces; empty when it misses or starts inside.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double best = 1.0;
        boolean hit = false;
        double[] faces = {dx > EPSILON ? minX : maxX, dy > EPSILON ? minY : maxY, dz > EPSILON ? minZ : maxZ};
        double[] start = {from.x, from.y, from.z};
        double[] delta = {dx, dy, dz};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) <= EPSILON) {
                continue;
            }
            double t = (faces[axis] - start[axis]) / delta[axis];
            if (t <= -EPSILON || t >= best) {
                continue;
            }
            double x = from.x + dx * t;
            double y = from.y + dy * t;
            double z = from.z + dz * t;
            // The point must lie strictly within the face's other two sides.
            if ((axis == 0 || x > minX && x < maxX) && (axis == 1 || y > minY && y < maxY)
                    && (axis == 2 || z > minZ && z < maxZ)) {
                best = t;
                hit = true;
            }
        }
        return hit ? Optional.of(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best))
                : Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        // Compares with ==, so 0.0 and -0.0 match and NaN never does; the game compares with
        // Double.compare, where the opposite holds.
        return other instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
