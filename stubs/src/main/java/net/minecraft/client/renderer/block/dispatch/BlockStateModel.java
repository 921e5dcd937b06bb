// Stand-in for the game's block state model: the members this project calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

/** The baked model of one block state: its parts. */
public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;

    public BlockStateModel(List<BlockStateModelPart> parts) {
        this.parts = List.copyOf(parts);
    }
}
