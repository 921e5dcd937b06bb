// Stand-in for the game's template liquid settings: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placing a template waterlogs blocks that land in water. */
public enum LiquidSettings {
    IGNORE_WATERLOGGING,
    APPLY_WATERLOGGING
}
