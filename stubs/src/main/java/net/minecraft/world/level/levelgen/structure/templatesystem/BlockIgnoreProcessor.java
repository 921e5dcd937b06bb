// Stand-in for the game's block-ignoring template processor: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Drops the template's blocks of some kinds. */
public class BlockIgnoreProcessor extends StructureProcessor {
    /** Drops structure blocks. */
    public static final BlockIgnoreProcessor STRUCTURE_BLOCK = new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_BLOCK));

    private final List<Block> toIgnore;

    private BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    @Nullable
    public StructureTemplate.StructureBlockInfo processBlock(StructureTemplate.StructureBlockInfo block,
                                                             StructurePlaceSettings settings) {
        return toIgnore.contains(block.state().getBlock()) ? null : block;
    }
}
