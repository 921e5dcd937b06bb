// Stand-in for the game's block rotation: the members this project calls.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;

/** A quarter-turn rotation about the vertical axis. */
public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** A rotation drawn from the random source. */
    public static Rotation getRandom(RandomSource random) {
        Rotation[] rotations = values();
        return rotations[random.nextInt(rotations.length)];
    }
}
