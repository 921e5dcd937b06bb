// Stand-in for the game's set of baked block models: the members this project calls.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The baked models of one resource generation, made on first use and kept. Without the game's
 * model files every visible block is a full cube with one untinted quad per side, culled by that
 * side, textured with the block's own sprite; air and fluids have no quads. Each block's sprite is
 * the next free cell of a 64 by 64 atlas.
 */
public final class BlockStateModelSet {
    private static final int ATLAS_CELLS = 64;
    /** Corner indices per side, one per nibble from the highest; bit 0 max x, bit 1 max y, bit 2 max z. */
    private static final Map<Direction, Integer> CORNERS = Map.of(Direction.DOWN, 0x0154, Direction.UP, 0x2376,
            Direction.NORTH, 0x0231, Direction.SOUTH, 0x4576, Direction.WEST, 0x0462, Direction.EAST, 0x1375);

    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();
    private final Map<Block, Material> materials = new ConcurrentHashMap<>();

    /** The model of a state; the same object on every call. */
    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, this::bake);
    }

    /** The material that stands for the state, such as in break particles. */
    public Material getParticleMaterial(BlockState state) {
        return materials.computeIfAbsent(state.getBlock(), block -> {
            int cell = materials.size();
            float u0 = (float) (cell % ATLAS_CELLS) / ATLAS_CELLS;
            float v0 = (float) (cell / ATLAS_CELLS) / ATLAS_CELLS;
            return new Material(new TextureAtlasSprite(u0, u0 + 1F / ATLAS_CELLS, v0, v0 + 1F / ATLAS_CELLS));
        });
    }

    private BlockStateModel bake(BlockState state) {
        if (state.isAir() || state.is(Blocks.WATER) || state.is(Blocks.LAVA)) {
            return new BlockStateModel(List.of());
        }
        TextureAtlasSprite sprite = getParticleMaterial(state).sprite();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            Vector3fc[] positions = new Vector3fc[4];
            long[] uvs = new long[4];
            for (int corner = 0; corner < 4; corner++) {
                int c = CORNERS.get(side) >> ((3 - corner) * 4) & 7;
                positions[corner] = new Vector3f(c & 1, c >> 1 & 1, c >> 2 & 1);
                uvs[corner] = UVPair.pack(corner == 0 || corner == 3 ? sprite.getU0() : sprite.getU1(),
                        corner < 2 ? sprite.getV0() : sprite.getV1());
            }
            culled.put(side, List.of(new BakedQuad(positions, uvs, side, new BakedQuad.MaterialInfo(-1))));
        }
        return new BlockStateModel(List.of(new BlockStateModelPart(culled, List.of())));
    }
}
