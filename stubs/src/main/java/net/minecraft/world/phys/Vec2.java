// Stand-in for the game's 2D vector: the members this project calls.
package net.minecraft.world.phys;

/** An immutable pair of floats, such as a point on the screen. */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
