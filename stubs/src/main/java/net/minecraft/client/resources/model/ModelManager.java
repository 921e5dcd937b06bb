// Stand-in for the game's model manager: the members this project calls.
package net.minecraft.client.resources.model;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

/** Holds the baked block models; a resource reload replaces them all. */
public final class ModelManager {
    private volatile BlockStateModelSet blockStateModels = new BlockStateModelSet();

    /** The block models of the current resources. */
    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    /** The fluid models: every fluid shows the water sprite, as the stand-in's fluids carry no block. */
    public FluidStateModelSet getFluidStateModelSet() {
        return fluid -> new FluidModel(blockStateModels.getParticleMaterial(Blocks.WATER.defaultBlockState()));
    }

    /** The fluid models by fluid state. */
    @FunctionalInterface
    public interface FluidStateModelSet {
        FluidModel get(FluidState fluid);
    }

    /** A fluid's model: the material of its still surface. */
    public record FluidModel(Material stillMaterial) {
    }

    /** Rebakes every model, as a resource reload does; called by the host or a test. */
    public void reload() {
        blockStateModels = new BlockStateModelSet();
    }
}
