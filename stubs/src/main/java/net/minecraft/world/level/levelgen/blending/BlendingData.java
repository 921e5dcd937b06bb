// Stand-in for the game's old-terrain blending data: the members this project calls.
package net.minecraft.world.level.levelgen.blending;

/** How a new chunk blends into terrain of an older world version; the stand-in world has none. */
public final class BlendingData {
    private BlendingData() {
    }
}
