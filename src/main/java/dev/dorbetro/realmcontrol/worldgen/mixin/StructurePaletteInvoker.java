/*
 * Mixin invoker for Palette's constructor, letting code build a palette from a list of block
 * infos. The AssertionError body is replaced when the mixin applies.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(StructureTemplate.Palette.class)
public interface StructurePaletteInvoker {
    @Invoker("<init>")
    static StructureTemplate.Palette realmcontrol$fromBlocks(List<StructureTemplate.StructureBlockInfo> blocks) {
        throw new AssertionError();
    }
}
