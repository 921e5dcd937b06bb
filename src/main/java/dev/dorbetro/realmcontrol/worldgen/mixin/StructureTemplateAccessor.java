/*
 * Mixin accessor that reads the private palettes list of a StructureTemplate, so code can get at
 * its palettes.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplate.class)
public interface StructureTemplateAccessor {
    @Accessor("palettes")
    List<StructureTemplate.Palette> realmcontrol_worldgen$palettes();
}
