// Stand-in for the game's hit result: the members this project calls.
package net.minecraft.world.phys;

/** What a ray from the player's eyes met, and where. */
public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    /** The point the ray stopped at. */
    public Vec3 getLocation() {
        return location;
    }

    /** Whether the ray met nothing, a block or an entity. */
    public abstract Type getType();

    /** The kinds of hit. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
