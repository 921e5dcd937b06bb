// Stand-in for the game's block state model: the members this project calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** The baked model of one block state: its parts. */
public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;

    public BlockStateModel(List<BlockStateModelPart> parts) {
        this.parts = List.copyOf(parts);
    }

    /** Adds the parts of the variant the random source picks; the stand-in has one variant. */
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }
}
