// Stand-in for the game's chunk under generation: the members this project calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.BlendingData;

/** A chunk that is still being generated: empty (all air) until blocks are set in it. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
                      PalettedContainerFactory containerFactory, @Nullable BlendingData blendingData) {
        // The upgrade data, storage factory and blending data are ignored.
        super(pos, heightAccessor, new NoiseColumn(heightAccessor.getMinY(), new BlockState[0]));
    }
}
