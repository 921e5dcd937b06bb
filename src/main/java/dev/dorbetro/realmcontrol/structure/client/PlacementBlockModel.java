package dev.dorbetro.realmcontrol.structure.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3fc;

/**
 * Minecraft's baked block models turned into plain face data: each face holds position/uv arrays
 * and a color with the material tint and a per-side shade baked in. When a state has no quads,
 * its shape boxes (or a fluid box) are textured with a single sprite instead. Access to the live
 * client is guarded, so failures leave the model with fewer or no faces.
 */
final class PlacementBlockModel {
    /**
     * Indexed by side ordinal in the bake loop; the loop also walks index -1 for unculled quads.
     */
    static final Direction[] SIDES = Direction.values();

    /** Upper bound on faces taken from a block's baked quads. */
    private static final int MAX_MODEL_QUADS = 96;

    /** Side index for quads that are not culled by any side. */
    private static final int NO_SIDE = -1;

    /** Floats per vertex: x, y, z, u, v. */
    private static final int POSITION_UV_STRIDE = 5;

    /**
     * @param cull    side that culls the face, or null if it is never culled
     * @param vertices 4 vertices x (xyz, uv)
     * @param argb    color with material tint and the side's shade baked
     */
    record Face(Direction cull, float[] vertices, int argb) {}

    final Face[] faces;
    final boolean opaque;

    private PlacementBlockModel(List<Face> faces, boolean opaque) {
        this.faces = faces.toArray(Face[]::new);
        this.opaque = opaque;
    }

    /** The current stone model, an object that is replaced when block models are reloaded. */
    static Object atlasGeneration() {
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .get(Blocks.STONE.defaultBlockState());
    }

    /** Full vanilla bake for models; flat textured boxes for fluids and states without quads. */
    static PlacementBlockModel bake(BlockState state) {
        Minecraft minecraft = Minecraft.getInstance();
        List<Face> faces = new ArrayList<>();
        // Map color of 0 is treated as white so tinted faces are not drawn black.
        int tint = 0xFFFFFF;
        boolean opaque = false;
        try {
            tint = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
            if (tint == 0) tint = 0xFFFFFF;
            opaque = state.canOcclude()
                    && Block.isShapeFullBlock(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
            // A fixed seed keeps the chosen model variant the same on every bake of a state.
            RandomSource random = RandomSource.create(42L);
            BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
            ArrayList<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(random, parts);
            for (BlockStateModelPart part : parts) {
                // Starts at NO_SIDE so getQuads(null) collects unculled quads before each side's
                // culled quads.
                for (int side = NO_SIDE; side < SIDES.length; side++) {
                    Direction cull = side < 0 ? null : SIDES[side];
                    for (BakedQuad quad : part.getQuads(cull)) {
                        // Stops only the current quad list; the outer loops keep running but add
                        // nothing more once the cap is reached.
                        if (faces.size() == MAX_MODEL_QUADS) break;
                        float[] vertices = new float[4 * POSITION_UV_STRIDE];
                        for (int corner = 0; corner < 4; corner++) {
                            Vector3fc position = quad.position(corner);
                            long uv = quad.packedUV(corner);
                            put(vertices, corner, position.x(), position.y(), position.z(),
                                    UVPair.unpackU(uv), UVPair.unpackV(uv));
                        }
                        faces.add(new Face(cull, vertices,
                                color(quad.direction(), materialTint(state, quad.materialInfo().tintIndex(), tint))));
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Model unavailable: fall back to the sprite boxes below.
        }
        // Air gets no faces at all, even through the fallback.
        if (faces.isEmpty() && !state.isAir()) {
            try {
                boolean fluid = !state.getFluidState().isEmpty();
                TextureAtlasSprite sprite = fluid
                        ? minecraft.getModelManager().getFluidStateModelSet()
                                .get(state.getFluidState()).stillMaterial().sprite()
                        : minecraft.getModelManager().getBlockStateModelSet().getParticleMaterial(state).sprite();
                if (fluid) {
                    // Fluids are drawn as one box up to the fluid's own height, tinted with the
                    // map color.
                    box(faces, new AABB(0, 0, 0, 1, state.getFluidState().getOwnHeight(), 1), sprite, tint);
                } else {
                    for (AABB box : state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
                        // Checked per box, so the last box can push the count up to five faces
                        // over the cap.
                        if (faces.size() >= MAX_MODEL_QUADS) break;
                        box(faces, box, sprite, 0xFFFFFF);
                    }
                }
            } catch (RuntimeException ignored) {
                // No sprite available: the block keeps no faces.
            }
        }
        return new PlacementBlockModel(faces, opaque);
    }

    private static void box(List<Face> faces, AABB b, TextureAtlasSprite sprite, int tint) {
        for (Direction side : SIDES) {
            // Four corner indices, one per nibble; bit 0 = max x, bit 1 = max y, bit 2 = max z.
            int corners = switch (side) {
                case DOWN -> 0x154;
                case UP -> 0x6732;
                case NORTH -> 0x231;
                case SOUTH -> 0x4576;
                case WEST -> 0x462;
                case EAST -> 0x1375;
            };
            float[] vertices = new float[4 * POSITION_UV_STRIDE];
            for (int corner = 0; corner < 4; corner++) {
                // Reads the nibbles from the most significant down, so the first corner is the
                // highest nibble; & 7 keeps the three axis bits.
                int c = corners >> ((3 - corner) * 4) & 7;
                float x = (c & 1) == 0 ? (float) b.minX : (float) b.maxX;
                float y = (c & 2) == 0 ? (float) b.minY : (float) b.maxY;
                float z = (c & 4) == 0 ? (float) b.minZ : (float) b.maxZ;
                // Corners 0 and 3 take u0 and corners 0 and 1 take v0, mapping the whole sprite
                // onto the face.
                float u = corner == 0 || corner == 3 ? sprite.getU0() : sprite.getU1();
                float v = corner < 2 ? sprite.getV0() : sprite.getV1();
                put(vertices, corner, x, y, z, u, v);
            }
            faces.add(new Face(null, vertices, color(side, tint)));
        }
    }

    /** The block color handler's tint for a quad's tint index (grass, foliage, dye, stems...). */
    private static int materialTint(BlockState state, int tintIndex, int fallback) {
        // A negative tint index means the quad is not tinted.
        if (tintIndex < 0) return 0xFFFFFF;
        try {
            BlockColors colors = Minecraft.getInstance().getBlockColors();
            BlockTintSource source = colors.getTintSource(state, tintIndex);
            return source == null ? fallback : source.color(state);
        } catch (RuntimeException ignored) {
            return fallback; // no live level/colormaps: keep the map-color stand-in
        }
    }

    /** Darkens the tint by a per-side shade, dims red and green slightly, and uses alpha 0xA0. */
    private static int color(Direction side, int rgb) {
        int shade = switch (side) {
            case DOWN -> 175;
            case UP -> 255;
            case NORTH, SOUTH -> 225;
            case WEST, EAST -> 202;
        };
        // Example: white on a north face gives red 225 * 220 / 255 = 194, green 215 and blue 225.
        int red = (rgb >> 16 & 0xFF) * shade * 220 / (255 * 255);
        int green = (rgb >> 8 & 0xFF) * shade * 244 / (255 * 255);
        int blue = (rgb & 0xFF) * shade / 255;
        // Each channel stays within 0 to 255, so the shifts never spill into a neighbouring
        // channel.
        return 0xA0000000 | red << 16 | green << 8 | blue;
    }

    private static void put(float[] vertices, int corner, float x, float y, float z, float u, float v) {
        int base = corner * POSITION_UV_STRIDE;
        vertices[base] = x;
        vertices[base + 1] = y;
        vertices[base + 2] = z;
        vertices[base + 3] = u;
        vertices[base + 4] = v;
    }
}
