// Stand-in for the game's block colors: the members this project calls.
package net.minecraft.client.color.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources of blocks, one per tint index; none are registered until the host adds some. */
public final class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new ConcurrentHashMap<>();

    /** Gives the blocks these tint sources, indexed by tint index. */
    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, List.copyOf(tints));
        }
    }

    /** The source of a tint index of the state's block, null when it has none. */
    @Nullable
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> tints = sources.get(state.getBlock());
        return tints == null || tintIndex < 0 || tintIndex >= tints.size() ? null : tints.get(tintIndex);
    }
}
