// Stand-in for the game's local difficulty: the members this project calls.
package net.minecraft.world;

/** The difficulty at a place and time: the base difficulty, the day, how long the chunk was lived in, the moon. */
public class DifficultyInstance {
    private final Difficulty base;
    private final long levelTime;
    private final long chunkInhabitedTime;
    private final float moonBrightness;

    /**
     * The values are only kept; no effective difficulty is worked out, unlike the game.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.levelTime = levelTime;
        this.chunkInhabitedTime = chunkInhabitedTime;
        this.moonBrightness = moonBrightness;
    }
}
