// Stand-in for the platform's world rendering: the members this project calls; records, draws nothing.
package dev.dorbetro.kineticcore.api.client.render;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents.LevelRenderContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Batches that draw into the world frame. Nothing is drawn: every quad and box submitted is kept
 * for the current frame, which is the last {@link LevelRenderContext} a batch was begun with, so a
 * test reads {@link #tintQuads()}, {@link #lineBoxes()} and {@link #blockQuads()} after a frame.
 */
public final class KineticWorldRender {
    private static final double NEAR = 0.05;
    private static final List<TintQuad> TINT_QUADS = new ArrayList<>();
    private static final List<LineBox> LINE_BOXES = new ArrayList<>();
    private static final List<BlockQuad> BLOCK_QUADS = new ArrayList<>();
    @Nullable
    private static LevelRenderContext frame;

    private KineticWorldRender() {
    }

    /** The camera of the frame, to project world points to the screen later. */
    public static WorldProjection captureProjection(LevelRenderContext context) {
        return new WorldProjection(context);
    }

    /** A batch of translucent tinted quads. */
    public static GlowBatch beginTintBatch(LevelRenderContext context) {
        enter(context);
        return new GlowBatch();
    }

    /** A batch of box outlines. */
    public static LineBatch beginLineBatch(LevelRenderContext context) {
        enter(context);
        return new LineBatch();
    }

    /** A batch of textured quads from the block atlas. */
    public static BlockAtlasBatch beginBlockAtlasBatch(LevelRenderContext context) {
        enter(context);
        return new BlockAtlasBatch(context.cameraPosition());
    }

    /** The tinted quads of the current frame. */
    public static synchronized List<TintQuad> tintQuads() {
        return List.copyOf(TINT_QUADS);
    }

    /** The outlined boxes of the current frame. */
    public static synchronized List<LineBox> lineBoxes() {
        return List.copyOf(LINE_BOXES);
    }

    /** The block atlas quads of the current frame. */
    public static synchronized List<BlockQuad> blockQuads() {
        return List.copyOf(BLOCK_QUADS);
    }

    private static synchronized void enter(LevelRenderContext context) {
        if (context != frame) {
            frame = context;
            TINT_QUADS.clear();
            LINE_BOXES.clear();
            BLOCK_QUADS.clear();
        }
    }

    private static synchronized <T> void keep(List<T> list, T item) {
        list.add(item);
    }

    /** The colors of outlines. */
    public enum Indicator {
        INFO,
        SUCCESS,
        WARNING,
        DANGER,
        MUTED
    }

    /** A quad given to a tint batch, its corners in order. */
    public record TintQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
    }

    /** A box given to a line batch; {@code throughBlocks} when it shows through blocks. */
    public record LineBox(AABB box, Indicator indicator, boolean throughBlocks) {
    }

    /**
     * A model face given to a block atlas batch: the vertices (x, y, z, u, v per corner, the
     * positions within a unit block) stretched over the cell at x, y, z of that size.
     */
    public record BlockQuad(int x, int y, int z, int width, int height, int depth, float[] vertices, int argb) {
    }

    /** Common closing of batches: nothing may be added after close. */
    private abstract static class Batch implements AutoCloseable {
        private boolean closed;

        final void check() {
            if (closed) {
                throw new IllegalStateException("Batch already closed");
            }
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /** Translucent quads that glow through the world. */
    public static final class GlowBatch extends Batch {
        /** One quad in world coordinates with a 0xAARRGGBB color. */
        public void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb) {
            check();
            keep(TINT_QUADS, new TintQuad(a, b, c, d, argb));
        }
    }

    /** Box outlines. */
    public static final class LineBatch extends Batch {
        /** An outline hidden by blocks in front of it. */
        public void box(AABB box, Indicator indicator) {
            check();
            keep(LINE_BOXES, new LineBox(box, indicator, false));
        }

        /** An outline seen through blocks. */
        public void boxThroughBlocks(AABB box, Indicator indicator) {
            check();
            keep(LINE_BOXES, new LineBox(box, indicator, true));
        }
    }

    /** Textured quads of block models. */
    public static final class BlockAtlasBatch extends Batch {
        private final Vec3 camera;

        private BlockAtlasBatch(Vec3 camera) {
            this.camera = camera;
        }

        /** The camera position of the frame. */
        public Vec3 cameraPosition() {
            return camera;
        }

        /** One model face stretched over a cell; see {@link BlockQuad}. */
        public void quad(int x, int y, int z, int width, int height, int depth, float[] vertices, int argb) {
            check();
            keep(BLOCK_QUADS, new BlockQuad(x, y, z, width, height, depth, vertices.clone(), argb));
        }
    }

    /** A frame's camera, which projects world points with a perspective of its field of view. */
    public static final class WorldProjection {
        private final Vec3 camera;
        private final double[] forward;
        private final double[] up;
        private final double[] right;
        private final double fov;

        private WorldProjection(LevelRenderContext context) {
            camera = context.cameraPosition();
            forward = look(context.xRot(), context.yRot());
            up = look(context.xRot() - 90, context.yRot());
            right = new double[] {forward[1] * up[2] - forward[2] * up[1], forward[2] * up[0] - forward[0] * up[2],
                forward[0] * up[1] - forward[1] * up[0]};
            fov = context.fov();
        }

        private static double[] look(double xRot, double yRot) {
            double pitch = Math.toRadians(xRot);
            double yaw = Math.toRadians(-yRot);
            return new double[] {Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        }

        /** The camera position. */
        public Vec3 cameraPosition() {
            return camera;
        }

        /** The point on a screen of that size, in GUI pixels; null when it is behind the camera. */
        @Nullable
        public Vec2 project(Vec3 point, int screenWidth, int screenHeight) {
            double[] d = {point.x - camera.x, point.y - camera.y, point.z - camera.z};
            double depth = dot(d, forward);
            if (depth < NEAR) {
                return null;
            }
            double scale = screenHeight / 2.0 / Math.tan(Math.toRadians(fov) / 2);
            return new Vec2((float) (screenWidth / 2.0 + dot(d, right) / depth * scale),
                    (float) (screenHeight / 2.0 - dot(d, up) / depth * scale));
        }

        private static double dot(double[] a, double[] b) {
            return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        }
    }
}
