// Stand-in for the game's template block processor: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;

/** Changes or drops template blocks before they are placed. */
public abstract class StructureProcessor {
    /** The block to place instead of {@code block}, or null to place none. */
    @Nullable
    public abstract StructureTemplate.StructureBlockInfo processBlock(StructureTemplate.StructureBlockInfo block,
                                                                      StructurePlaceSettings settings);
}
