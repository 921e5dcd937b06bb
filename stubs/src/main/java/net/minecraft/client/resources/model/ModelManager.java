// Stand-in for the game's model manager: the members this project calls.
package net.minecraft.client.resources.model;

/** Holds the baked block models; a resource reload replaces them all. */
public final class ModelManager {
    private volatile BlockStateModelSet blockStateModels = new BlockStateModelSet();

    /** The block models of the current resources. */
    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    /** Rebakes every model, as a resource reload does; called by the host or a test. */
    public void reload() {
        blockStateModels = new BlockStateModelSet();
    }
}
