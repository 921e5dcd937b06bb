/*
 * Shows a downsampled preview of a structure project at a chosen corner, with a cap on how many
 * cells and quads it draws. `begin` asks `StructurePreviewClient` for a snapshot and uses a
 * `Session` as the listener. When the snapshot arrives, a background task builds a pyramid of ever
 * coarser snapshots. Each `draw` call moves the camera into corner-relative coordinates and starts
 * a background plan when the camera enters another view step. It then draws the latest plan as
 * quads. The static `current` session is the shared state: every async result checks `current ==
 * this` and is dropped once `end` or a new `begin` has replaced it.
 */
package dev.dorbetro.realmcontrol.structure.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.render.KineticWorldRender;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

/**
 * Draws a level-of-detail limited ghost of a structure project at a placement corner.
 *
 * <p>The preview snapshot is downsampled into a pyramid of coarser levels. Around the camera, the nearest cells are split into finer
 * levels until a fixed cell budget is reached; each cell is clamped to the project edge and drawn with its baked block model.
 */
public final class PlacementGhostRenderer {

    /**
     * Maximum distance, in blocks, at which ghost cells are drawn.
     */
    public static final int VIEW_DISTANCE = 160;

    /**
     * Caps the number of cells in a plan at 2304. It is also the non-air block count at or below
     * which the whole structure is refined to full detail.
     */
    private static final int CELL_BUDGET = 24 * 24 * 4;
    /**
     * At most 9216 quads are emitted per frame. Drawing stops as soon as this many have been
     * drawn.
     */
    private static final int QUAD_BUDGET = CELL_BUDGET * 4;
    /**
     * The camera position is bucketed into 4-block steps, and a new plan starts only when the
     * bucket changes. For example, a relative camera x of 9.3 falls in step 2, and that plan is
     * centred on x = 10.
     */
    private static final int VIEW_STEP = 4;

    /**
     * Only one session exists at a time. Listener callbacks and async completions compare
     * themselves against this field to ignore stale work.
     */
    @Nullable private static Session current;

    private PlacementGhostRenderer() {}

    /**
     * Requests a preview of the project and ends any previous session.
     */
    public static void begin(StructureProject draft) {
        // Ending first retires the old session and cancels its request before the new one becomes
        // current.
        end();
        // The size is cloned because `finished` overwrites its entries with the result's
        // dimensions, and the draft's own array must stay as it was.
        var session = new Session(draft.size.clone());
        current = session;
        StructurePreviewClient.request("project:" + draft.id, -1, session);
    }

    public static void end() {
        var old = current;
        current = null;
        if (old != null) {
            // `retired` is volatile because the background pyramid and plan loops poll it to stop
            // early once the session is abandoned.
            old.retired = true;
            StructurePreviewClient.cancel(old);
        }
    }

    /**
     * Whether a visible cell plan exists and no failure was reported.
     */
    public static boolean ready() {
        // `visible` stays null until the first background plan has been delivered on the client
        // thread.
        return current != null && current.visible != null && current.failure == null;
    }

    @Nullable
    public static Component error() {
        return current == null ? null : current.failure;
    }

    public static int lastDrawnFaces() {
        return current == null ? 0 : current.drawn;
    }

    /**
     * Re-plans when the camera moves to another view step and draws the current plan at the given corner.
     */
    public static void draw(KineticClientEvents.LevelRenderContext context, BlockPos minCorner) {
        var session = current;
        if (session == null || minCorner == null) {
            return;
        }

        // The counter is reset every frame, so `lastDrawnFaces` reports only the most recent
        // frame.
        session.drawn = 0;
        try (var batch = KineticWorldRender.beginBlockAtlasBatch(context)) {
            var camera = batch.cameraPosition();
            // Camera coordinates are made relative to the corner so they match the project-local
            // cell coordinates used by planning and culling.
            double cameraX = camera.x - minCorner.getX();
            double cameraY = camera.y - minCorner.getY();
            double cameraZ = camera.z - minCorner.getZ();
            // `levels` is null until the pyramid has been built, so nothing is scheduled or drawn
            // before then.
            if (session.levels != null) {
                // `Math.floor` keeps negative positions in the right step. For example, -1.5 / 4
                // floors to -1, while a plain int cast would give 0.
                session.schedule((int) Math.floor(cameraX / VIEW_STEP), (int) Math.floor(cameraY / VIEW_STEP), (int) Math.floor(cameraZ / VIEW_STEP));
                session.draw(batch, minCorner, cameraX, cameraY, cameraZ);
            }
        }
    }

    /**
     * Outlines the project volume at the given corner.
     */
    static void drawBounds(KineticClientEvents.LevelRenderContext context, BlockPos minCorner) {
        var session = current;
        if (session == null || minCorner == null) {
            return;
        }

        try (var lines = KineticWorldRender.beginLineBatch(context)) {
            int x = minCorner.getX();
            int y = minCorner.getY();
            int z = minCorner.getZ();
            // The box uses the session size, which changes from the draft size to the preview
            // result's size once `finished` runs.
            lines.box(new AABB(x, y, z, x + session.size[0], y + session.size[1], z + session.size[2]), KineticWorldRender.Indicator.INFO);
        }
    }

    /**
     * `level` indexes the pyramid, and x/y/z are coordinates in that level's grid. `material` is a
     * palette index. `priority` is the squared distance divided by the squared cell scale.
     */
    private record Cell(int level, int x, int y, int z, int material, double priority) {}

    private static final class Session implements StructurePreviewClient.Listener {
        private final int[] size;

        volatile boolean retired;
        KineticBlockSnapshot[] levels;
        Cell[] visible;
        PlacementBlockModel[] models;
        Object atlas;
        Component failure;
        boolean planning;
        /**
         * `MIN_VALUE` guarantees that the first `schedule` call sees a changed view step.
         */
        int viewX = Integer.MIN_VALUE;
        int viewY;
        int viewZ;
        int drawn;

        Session(int[] size) {
            this.size = size;
        }

        @Override
        public void progress(float value) {}

        @Override
        public void failed(Component message) {
            // A failure reported after this session was replaced is ignored.
            if (current == this) {
                failure = message;
            }
        }

        @Override
        public void finished(StructurePreviewClient.Result result) {
            if (current != this) {
                return;
            }

            // Sizes are taken from the result before the pyramid is built, because `candidate` and
            // `draw` clamp coarse cells to these bounds.
            size[0] = result.info().sizeX();
            size[1] = result.info().sizeY();
            size[2] = result.info().sizeZ();
            CompletableFuture.supplyAsync(() -> {
                var pyramid = new ArrayList<KineticBlockSnapshot>();
                var level = result.snapshot();
                pyramid.add(level);
                // Coarser levels are added until one has a volume of 64 or less, so planning can
                // seed from every cell of that top level. The loop also stops once the session is
                // retired.
                while (!retired && level.volume() > 64) {
                    level = level.downsample(2);
                    pyramid.add(level);
                }
                return pyramid.toArray(KineticBlockSnapshot[]::new);
            }).whenComplete((built, problem) -> KineticClientRuntime.execute(() -> {
                if (current != this) {
                    return;
                }
                if (problem != null) {
                    fail(problem);
                    return;
                }
                levels = built;
                // The model cache is indexed by palette index and sized from the finest level's
                // palette. It starts empty and is filled lazily in `draw`.
                models = new PlacementBlockModel[levels[0].paletteSize()];
            }));
        }

        private void fail(Throwable problem) {
            // `String.valueOf` turns a null exception message into text, so the translation always
            // receives an argument.
            failed(KineticI18n.translatable("gui.realmcontrol.worldgen.preview.failed", String.valueOf(problem.getMessage())));
        }

        private void schedule(int x, int y, int z) {
            // Only one plan runs at a time. A view change that happens during planning is not
            // recorded, so the next frame after the plan lands sees the difference and replans.
            // Once a failure is set, planning stops for good.
            if (planning || failure != null || x == viewX && y == viewY && z == viewZ) {
                return;
            }

            viewX = x;
            viewY = y;
            viewZ = z;
            planning = true;
            // The plan is centred on the middle of the view step rather than the exact camera
            // position, so one plan stays valid for the whole step.
            double centerX = (x + 0.5D) * VIEW_STEP;
            double centerY = (y + 0.5D) * VIEW_STEP;
            double centerZ = (z + 0.5D) * VIEW_STEP;
            CompletableFuture.supplyAsync(() -> plan(centerX, centerY, centerZ)).whenComplete((next, problem) -> KineticClientRuntime.execute(() -> {
                if (current != this) {
                    return;
                }
                // `planning` is cleared on the client thread for both success and failure, which
                // lets the next `schedule` call proceed.
                planning = false;
                if (problem == null) {
                    visible = next;
                } else {
                    fail(problem);
                }
            }));
        }

        /**
         * Seeds a queue with every non-empty, in-range cell of the coarsest level. It then pops
         * cells from the lowest priority value upward and tries to split each into its up to eight
         * children one level finer. A cell becomes final when it reaches level 0, when it is too
         * far for refinement, or when splitting would push the queued plus chosen cells past the
         * budget. The result list is in pop order.
         */
        private Cell[] plan(double centerX, double centerY, double centerZ) {
            int top = levels.length - 1;
            var root = levels[top];
            // Ties on priority are broken by level, then y, z and x, so the same camera step
            // always yields the same plan.
            var best = new PriorityQueue<>(Comparator.comparingDouble(Cell::priority).thenComparingInt(Cell::level).thenComparingInt(Cell::y).thenComparingInt(Cell::z).thenComparingInt(Cell::x));
            var finalChoices = new ArrayList<Cell>();

            for (int y = 0; y < root.sizeY(); y++) {
                for (int z = 0; z < root.sizeZ(); z++) {
                    for (int x = 0; x < root.sizeX(); x++) {
                        var cell = candidate(top, x, y, z, centerX, centerY, centerZ);
                        if (cell != null) {
                            best.add(cell);
                        }
                    }
                }
            }

            // When the whole structure fits the budget, the distance cutoff on refinement is
            // skipped and every cell may be refined down to level 0.
            boolean completeFullDetail = levels[0].nonAirCount() <= CELL_BUDGET;
            var children = new Cell[8];
            // A retired session stops refining early. Its partial plan is discarded later by the
            // `current != this` check.
            while (!retired && !best.isEmpty()) {
                Cell cell = best.remove();
                // Far cells (more than 24 own-sized cells away) stay coarse unless the whole structure fits the budget.
                if (cell.level == 0 || !completeFullDetail && cell.priority > 576.0D) {
                    finalChoices.add(cell);
                    continue;
                }

                int count = 0;
                for (int i = 0; i < children.length; i++) {
                    // Bits of `i` select the child offset: bit 0 for x, bit 1 for y and bit 2 for
                    // z. For example, `i = 5` gives the offsets (1, 0, 1) from the doubled parent
                    // position.
                    var child = candidate(cell.level - 1, cell.x * 2 + (i & 1), cell.y * 2 + ((i >> 1) & 1), cell.z * 2 + (i >> 2), centerX, centerY, centerZ);
                    if (child != null) {
                        children[count++] = child;
                    }
                }

                // The parent has already been removed from the queue, so this checks the total
                // after its children would replace it. If that total would exceed the budget, the
                // parent stays coarse and is not re-queued, while other cells may still split.
                if (best.size() + finalChoices.size() + count > CELL_BUDGET) {
                    finalChoices.add(cell);
                    continue;
                }

                for (int i = 0; i < count; i++) {
                    best.add(children[i]);
                }
            }
            return finalChoices.toArray(Cell[]::new);
        }

        @Nullable
        private Cell candidate(int level, int x, int y, int z, double centerX, double centerY, double centerZ) {
            var snapshot = levels[level];
            // Palette index 0 and missing palette entries produce no cell.
            int material = snapshot.index(x, y, z);
            if (material == 0 || snapshot.isMissing(material)) {
                return null;
            }

            int scale = snapshot.scale();
            // Each axis measures the gap from the plan centre to the cell's box, clamped at the
            // project edge. For example, with size 10 and scale 4, cell x = 2 spans 8 to 10, not 8
            // to 12.
            double dx = distance(centerX, x * scale, Math.min(size[0], (x + 1) * scale));
            double dy = distance(centerY, y * scale, Math.min(size[1], (y + 1) * scale));
            double dz = distance(centerZ, z * scale, Math.min(size[2], (z + 1) * scale));
            double squared = dx * dx + dy * dy + dz * dz;
            // Cells whose squared distance exceeds 26896 are dropped. The priority expresses
            // distance in units of the cell's own size: a scale-4 cell 40 blocks away gets 1600 /
            // 16 = 100, which is ten cells, and 576 is 24 cells squared.
            return squared > 26896.0D ? null : new Cell(level, x, y, z, material, squared / ((double) scale * scale));
        }

        private void draw(KineticWorldRender.BlockAtlasBatch batch, BlockPos minCorner, double cameraX, double cameraY, double cameraZ) {
            if (visible == null || visible.length == 0) {
                return;
            }

            // The cache is keyed by the identity of the atlas generation object. When that
            // identity changes, every baked model is discarded and baked again.
            var generation = PlacementBlockModel.atlasGeneration();
            if (generation != atlas) {
                Arrays.fill(models, null);
                atlas = generation;
            }

            // At most eight new models are baked per frame. Cells whose model is still missing are
            // skipped and show up on later frames.
            int remaining = 8;
            for (Cell cell : visible) {
                var snapshot = levels[cell.level];
                int scale = snapshot.scale();
                int x = cell.x * scale;
                int y = cell.y * scale;
                int z = cell.z * scale;
                // Coarse cells are trimmed to the project edge. For example, with size 10 and
                // scale 4, cell x = 2 starts at 8 and gets a width of 2.
                int width = Math.min(scale, size[0] - x);
                int height = Math.min(scale, size[1] - y);
                int depth = Math.min(scale, size[2] - z);

                // A clamped sampling cell is a volume; culling only its front corner would punch holes through a far wall.
                if (distance(cameraX, x, x + width) > VIEW_DISTANCE || distance(cameraY, y, y + height) > VIEW_DISTANCE || distance(cameraZ, z, z + depth) > VIEW_DISTANCE) {
                    continue;
                }

                var model = models[cell.material];
                if (model == null) {
                    if (remaining-- <= 0) {
                        continue;
                    }
                    model = models[cell.material] = PlacementBlockModel.bake(snapshot.paletteState(cell.material));
                }

                for (var face : model.faces) {
                    var side = face.cull();
                    if (side != null) {
                        // Faces whose plane the camera stands on the far side of are skipped. The
                        // camera coordinates here are relative to the cell origin.
                        if (behind(side, cameraX - x, cameraY - y, cameraZ - z, width, height, depth)) {
                            continue;
                        }

                        // The neighbour is looked up in the same level's grid. It hides the face
                        // only if its model is already baked and opaque, so an unbaked neighbour
                        // never hides anything.
                        int neighbor = snapshot.index(cell.x + side.getStepX(), cell.y + side.getStepY(), cell.z + side.getStepZ());
                        if (neighbor != 0 && models[neighbor] != null && models[neighbor].opaque) {
                            continue;
                        }
                    }

                    // The quad is placed at the cell's world origin and stretched to the clamped
                    // cell size.
                    batch.quad(minCorner.getX() + x, minCorner.getY() + y, minCorner.getZ() + z, width, height, depth, face.vertices(), face.argb());
                    // Once the quad budget is reached, every remaining cell is dropped for this
                    // frame. Cells taken from the plan queue earlier therefore win.
                    if (++drawn >= QUAD_BUDGET) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true when the camera lies on the inner side of the face's plane within the cell's
     * local box. For example, UP is skipped while `cameraY` is below the cell height.
     */
    private static boolean behind(Direction side, double cameraX, double cameraY, double cameraZ, int width, int height, int depth) {
        return switch (side) {
            case DOWN -> cameraY > 0.0D;
            case UP -> cameraY < height;
            case NORTH -> cameraZ > 0.0D;
            case SOUTH -> cameraZ < depth;
            case WEST -> cameraX > 0.0D;
            case EAST -> cameraX < width;
        };
    }

    /**
     * Returns 0 inside the range and the gap otherwise. For example, value 12 against the range 4
     * to 8 gives 4.
     */
    private static double distance(double value, double min, double max) {
        return Math.max(0.0D, Math.max(min - value, value - max));
    }
}
