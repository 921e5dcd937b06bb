// Stand-in for the game's heightmaps: the members this project calls.
package net.minecraft.world.level.levelgen;

/** Column heights. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks a height counts; the stand-in counts every block that is not air. */
    public enum Types {
        /** The surface while the world generates. */
        WORLD_SURFACE_WG
    }
}
