// Stand-in for the game's client level: the members this project calls.
package net.minecraft.client.multiplayer;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The level the client shows. Its blocks come from a source the host gives, in one process
 * the server level of the same dimension; without one no chunk has arrived and all is air.
 */
public class ClientLevel extends Level {
    private final Function<BlockPos, BlockState> blocks;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries) {
        this(dimension, registries, pos -> Blocks.AIR.defaultBlockState());
    }

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries,
            Function<BlockPos, BlockState> blocks) {
        super(dimension, registries);
        this.blocks = blocks;
    }

    /** The block at a position, as the client sees it. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.apply(pos);
    }
}
