// Stand-in for the game's tick sink: the members this project calls.
package net.minecraft.world.ticks;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Tick access that keeps nothing: scheduling is dropped and there is never a tick to clear. */
public final class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {
        @Override
        public void clearArea(BoundingBox area) {
        }
    };

    private BlackholeTickAccess() {
    }

    /** The tick access that keeps nothing. */
    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> emptyLevelList() {
        return (LevelTickAccess<T>) EMPTY;
    }
}
