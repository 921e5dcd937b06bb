/*
 * Wraps each createStructures run in MegaCoverage.begin and MegaCoverage.end, and in between
 * cancels every tryGenerateStructure attempt whose structure MegaCoverage.skip rejects. begin
 * receives the registries, the structure state, this generator and the chunk, so the skip checks
 * made during the run work from what begin set up for that chunk. The order is fixed: begin, then
 * any skips, then end.
 */
package dev.dorbetro.realmcontrol.worldgen.mixin;

import dev.dorbetro.realmcontrol.structure.mega.MegaCoverage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses structure placement when the current chunk belongs to a mega coverage.
 */
@Mixin(ChunkGenerator.class)
public abstract class MegaStructureSuppressMixin {

    /**
     * Injected at HEAD, so coverage is set up before any structure attempt in this call.
     */
    @Inject(method = "createStructures", at = @At("HEAD"))
    private void realmcontrol_worldgen$checkMegaCoverage(RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState, StructureManager structureManager,
            ChunkAccess chunk, StructureTemplateManager templateManager, ResourceKey<Level> levelKey,
            CallbackInfo ci) {
        // The double cast is needed because the mixin class is not a ChunkGenerator subtype at
        // compile time; at runtime this is the generator.
        MegaCoverage.begin(registryAccess, structureState, (ChunkGenerator) (Object) this, chunk);
    }

    /**
     * Closes what begin opened for this createStructures call.
     */
    @Inject(method = "createStructures", at = @At("RETURN"))
    private void realmcontrol_worldgen$endMegaCoverage(CallbackInfo ci) {
        MegaCoverage.end();
    }

    /**
     * Only the structure itself is checked, not its position. A false return reports the structure
     * as not generated and skips the original body.
     */
    @Inject(method = "tryGenerateStructure",
            at = @At("HEAD"),
            cancellable = true)
    private void realmcontrol_worldgen$skipInsideMega(
            StructureSet.StructureSelectionEntry selectionEntry,
            StructureManager structureManager,
            RegistryAccess registryAccess,
            RandomState randomState,
            StructureTemplateManager templateManager,
            long seed,
            ChunkAccess chunk,
            ChunkPos chunkPos,
            SectionPos spawnedAt,
            ResourceKey<Level> levelKey,
            CallbackInfoReturnable<Boolean> info) {
        if (MegaCoverage.skip(selectionEntry.structure().value())) {
            info.setReturnValue(false);
        }
    }
}
