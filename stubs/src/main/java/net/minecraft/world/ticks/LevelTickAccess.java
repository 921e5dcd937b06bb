// Stand-in for the game's scheduled block and fluid ticks of a level: the members this project calls.
package net.minecraft.world.ticks;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The ticks scheduled for blocks or fluids of a level. */
public interface LevelTickAccess<T> {
    /** Drops the ticks scheduled inside the box. */
    void clearArea(BoundingBox area);
}
