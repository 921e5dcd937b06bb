/*
 * Cancels lake and block-blob feature placement before it begins whenever
 * MegaFeatureGuard.blocked, given the level, the origin and 9, reports the spot blocked. Returning
 * false tells the caller that nothing was placed.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import dev.dorbetro.realmcontrol.structure.mega.MegaFeatureGuard;

import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({ LakeFeature.class, BlockBlobFeature.class })
public abstract class MegaFeatureGuardMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void realmcontrol_worldgen$keepOutOfMega(FeaturePlaceContext<?> context,
            CallbackInfoReturnable<Boolean> info) {
        if (MegaFeatureGuard.blocked(context.level(), context.origin(), 9)) {
            info.setReturnValue(false);
        }
    }
}
