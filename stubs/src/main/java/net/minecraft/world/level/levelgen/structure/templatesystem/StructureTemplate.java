// Stand-in for the game's structure template: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** A structure read from a structure file. */
public class StructureTemplate {
}
