/*
 * Reports template activity to TemplateMissingTracker. Once load has finished reading a template's
 * NBT, the template and its source tag are recorded. When placeInWorld starts, the template is
 * noted as placed.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import dev.dorbetro.realmcontrol.worldgen.preview.TemplateMissingTracker;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureTemplate.class)
public abstract class StructureTemplateMissingMixin {
    /**
     * TAIL runs after load has filled the template from the tag, so recordLoaded sees the loaded
     * state next to the raw tag.
     */
    @Inject(method = "load", at = @At("TAIL"))
    private void realmcontrol_worldgen$recordMissingBlocks(HolderGetter<Block> blocks, CompoundTag tag,
            CallbackInfo info) {
        TemplateMissingTracker.recordLoaded((StructureTemplate) (Object) this, tag);
    }

    /**
     * HEAD records the placement before it runs, whether or not it then succeeds.
     */
    @Inject(method = "placeInWorld", at = @At("HEAD"))
    private void realmcontrol_worldgen$notePlaced(CallbackInfoReturnable<Boolean> info) {
        TemplateMissingTracker.notePlaced((StructureTemplate) (Object) this);
    }
}
