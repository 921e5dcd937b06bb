/*
 * Mixin accessor for StructureTemplateManager's private structureRepository map, keyed by template
 * identifier. Its values are Optional, so an entry can exist without holding a template.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureTemplateManager.class)
public interface StructureTemplateManagerAccessor {
    @Accessor("structureRepository")
    Map<Identifier, Optional<StructureTemplate>> realmcontrol_worldgen$templates();
}
