/*
 * Edits a structure project's cutouts in two forms: a mask of map columns, each keyed by (x, z)
 * and holding a Y range, and a list of 3D boxes that either cut or add. A top-down map texture is
 * built lazily from the base snapshot by scanning each column down from the top for the first
 * non-empty palette entry, which also fills the per-column top height and block name used by the
 * fill tool and the hover tooltip. A left click on the map picks a column and acts by the current
 * tool: box starts a rectangle that is committed on release, brush and eraser paint while
 * dragging, and fill floods across columns with the same top block. Each edit path calls
 * remember() first, which pushes a snapshot onto a bounded undo stack, clears redo and sets dirty.
 * While dirty, incoming detail refreshes are ignored and closing asks for confirmation, until save
 * sends the cutouts to the server.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseDragInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticRuntimeTextures;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticTexture;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.kineticcore.api.world.structure.KineticSnapshotThumbnail;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.Selection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cutouts page: a map-view painter (box / brush / eraser / fill tools) into the column mask
 * plus an explicit 3D box list. Edits work on a local copy that is sent to the server on save.
 */
public final class CutoutPage extends ProjectPage {

    /**
     * Layout in screen pixels: the map's top-left corner is (MAP_X, MAP_Y), the side panel starts
     * at SIDE_X, and the box list sits at LIST_Y with height LIST_H.
     */
    private static final int MAP_X = 4, MAP_Y = 46, SIDE_X = 322, LIST_Y = 70, LIST_H = 96;
    /**
     * Maximum number of undo snapshots; remember() drops the oldest beyond this.
     */
    private static final int HISTORY = 64;
    /**
     * updateButtons matches toolButtons.get(i) against TOOLS[i], so the buttons must be built in
     * this same order.
     */
    private static final String[] TOOLS = {"box", "brush", "eraser", "fill"};

    /**
     * Current tool key, always one of TOOLS; onMouseClick and onMouseDrag switch on it.
     */
    private String tool = "box";
    /**
     * Brush width in columns, cycled through the odd values 1 to 9; paint uses brush / 2 as
     * radius, so 3 covers a 3×3 square.
     */
    private int brush = 1;
    /**
     * Whether cut columns show red (true) or hidden in the preview, exposed through cutoutsRed().
     */
    private boolean red = true;
    /**
     * Undo snapshots with the newest at the head (push/pop), capped at HISTORY.
     */
    private final Deque<Cutouts> undo = new ArrayDeque<>();
    /**
     * Filled by undo() and emptied by remember() on any new edit.
     */
    private final Deque<Cutouts> redo = new ArrayDeque<>();

    private final List<KineticButton> toolButtons = new ArrayList<>();
    private KineticNumberField fromField;
    private KineticNumberField toField;
    private KineticButton brushButton;
    private KineticButton redButton;
    private KineticButton undoButton;
    private KineticButton redoButton;
    private KineticButton flipButton;
    private KineticButton deleteButton;
    private BoxList boxList;

    /**
     * Built by ensureMap; released and reset to null in onRemoved.
     */
    @Nullable private KineticTexture map;
    /**
     * topY and topName are indexed x + z * size[0]; topY holds the top non-empty height in project
     * blocks, or -1 when the column is empty, and topName holds the palette name, or null.
     */
    @Nullable private int[] topY;
    @Nullable private String[] topName;
    /**
     * dragStartX of -1 means no box drag is in progress; the drag-end fields follow the column
     * under the mouse.
     */
    private int dragStartX = -1, dragStartZ = -1, dragEndX, dragEndZ;
    /**
     * True from a brush or eraser click until the mouse is released.
     */
    private boolean painting;
    /**
     * Row in the box list: 0..boxes.size()-1 are boxes, boxes.size() is the mask summary row, and
     * -1 is no selection.
     */
    private int selectedRow = -1;
    /**
     * Set by remember, undo and redo; cleared by save, cutoutsArrived and discarding in the close
     * dialog.
     */
    private boolean dirty;

    public CutoutPage(StructureProject project) {
        super("gui.realmcontrol.structure.cutouts.title", project);
    }

    @Override protected int previewX() { return SIDE_X; }
    @Override protected int previewY() { return 170; }

    @Override protected Boolean cutoutsRed() {
        return red;
    }

    /**
     * The map is a square filling the page height below MAP_Y, with a 4 px bottom margin.
     */
    private int mapSize() {
        return height() - MAP_Y - 4;
    }

    /**
     * Pixels per column, chosen so the larger horizontal side fills the square; with mapSize 400
     * and a 100×50 footprint, cell is 4.0 and the 50-column side uses only half the square.
     */
    private float cell() {
        return (float) mapSize() / Math.max(project.size[0], project.size[2]);
    }

    /**
     * Can run more than once; the range values and list scroll are read from the previous widgets
     * before they are replaced.
     */
    @Override
    protected void buildFields(KineticUi ui) {
        toolButtons.clear();
        // Toolbar buttons run left to right from x, each advancing by its width plus 4 px.
        int x = MAP_X, y = 28;
        for (String key : TOOLS) {
            KineticButton button = ui().button(x, y, 40)
                    .text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.tool." + key))
                    .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.tool." + key + ".tooltip"))
                    .onClick(() -> {
                        tool = key;
                        updateButtons();
                    }).build();
            toolButtons.add(button);
            x += 44;
        }

        brushButton = ui().button(x, y, 52).text(brushText())
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.brush.tooltip"))
                .onClick(button -> {
                    // Goes 1→3→5→7→9→1; odd widths keep the brush square centred on the clicked
                    // column.
                    brush = brush >= 9 ? 1 : brush + 2;
                    button.setText(brushText());
                }).build();
        x += 56;
        ui().button(x, y, 64).text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.natural"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.natural.tooltip"))
                .onClick(this::markNatural).build();
        x += 68;
        ui().button(x, y, 64).text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.import"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.import.tooltip"))
                .onClick(this::importSelection).build();
        x += 68;
        undoButton = ui().button(x, y, 40).text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.undo"))
                .onClick(this::undo).build();
        x += 44;
        redoButton = ui().button(x, y, 40).text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.redo"))
                .onClick(this::redo).build();
        redButton = ui().button(width() - 4 - 72, y, 72).text(redText())
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.show.tooltip"))
                .onClick(button -> {
                    red = !red;
                    button.setText(redText());
                    // Re-renders the preview so the new cutoutsRed() value takes effect.
                    refreshPreview();
                }).build();

        int sideW = width() - 4 - SIDE_X;
        // On the first build both fields are null, so the range defaults to the full height
        // 0..size[1]-1.
        Integer keepFrom = fromField == null ? null : fromField.getIntValue();
        Integer keepTo = toField == null ? null : toField.getIntValue();
        fromField = ui().numberField(SIDE_X + 52, 46, 44, NumberType.INT).range(0, project.size[1] - 1)
                .value(keepFrom == null ? 0 : keepFrom).build();
        toField = ui().numberField(SIDE_X + 112, 46, 44, NumberType.INT).range(0, project.size[1] - 1)
                .value(keepTo == null ? project.size[1] - 1 : keepTo).build();
        fromField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.range.tooltip"));
        toField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.range.tooltip"));

        int buttonsY = 46;
        // The two 48 px buttons with a 4 px gap span exactly 100 px, so delete ends flush with the
        // side panel's right edge.
        int buttonsX = SIDE_X + sideW - 96 - 4;
        flipButton = ui().button(buttonsX, buttonsY, 48).text(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.flip"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.flip.tooltip"))
                .onClick(this::flipSelected).build();
        deleteButton = ui().button(buttonsX + 52, buttonsY, 48)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.delete"))
                .onClick(this::deleteSelected).build();

        // Captured before the old list is replaced and restored after updateButtons has filled the
        // new one.
        int scroll = boxList == null ? 0 : boxList.scrollOffset();
        boxList = ui.add(new BoxList(SIDE_X, LIST_Y, sideW, LIST_H));
        // The delete action runs deleteSelected only while a row is selected.
        bindDeleteAction(() -> selectedRow >= 0, this::deleteSelected);

        // Fills the new list's rows first, so the selection and scroll set below apply to real
        // rows.
        updateButtons();
        boxList.setSelectedIndex(selectedRow);
        boxList.setScrollOffset(scroll);
    }

    private Component brushText() {
        return KineticI18n.translatable("gui.realmcontrol.structure.cutouts.brush", brush);
    }

    private Component redText() {
        return KineticI18n.translatable(red ? "gui.realmcontrol.structure.cutouts.show.red"
                : "gui.realmcontrol.structure.cutouts.show.hidden");
    }

    /**
     * Called before buildFields has made the widgets (for example from cutoutsArrived), so each
     * widget is null-checked.
     */
    private void updateButtons() {
        for (int i = 0; i < toolButtons.size(); i++) {
            toolButtons.get(i).setSelected(TOOLS[i].equals(tool));
        }
        if (brushButton != null) {
            brushButton.setEnabled(tool.equals("brush") || tool.equals("eraser"));
        }
        if (undoButton != null) {
            undoButton.setEnabled(!undo.isEmpty());
        }
        if (redoButton != null) {
            redoButton.setEnabled(!redo.isEmpty());
        }
        // Flip needs a box row, while delete also accepts the mask summary row.
        boolean box = cutouts != null && selectedRow >= 0 && selectedRow < cutouts.boxes.size();
        if (flipButton != null) {
            flipButton.setEnabled(box);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(cutouts != null && selectedRow >= 0);
        }
        if (saveButton != null) {
            saveButton.setEnabled(cutouts != null);
        }
        if (boxList != null && cutouts != null) {
            List<Integer> rows = new ArrayList<>();
            // An empty mask gets no summary row, so 3 boxes and no mask give only rows 0 to 2.
            for (int i = 0; i < cutouts.boxes.size() + (cutouts.mask.isEmpty() ? 0 : 1); i++) {
                rows.add(i); // 0..n-1 are boxes; the last row is the mask summary
            }
            boxList.setItems(rows);
        }
    }

    @Override
    public void detailArrived(StructureProject arrived, Cutouts arrivedCutouts) {
        // Ignore a refetch that would clobber unsaved local edits.
        if (dirty) {
            return;
        }
        // When clean, the refetched project and cutouts go to the base handling.
        super.detailArrived(arrived, arrivedCutouts);
    }

    @Override
    protected void cutoutsArrived() {
        // New cutouts replace the local state, so history built on the old state is dropped and
        // the page counts as clean.
        undo.clear();
        redo.clear();
        dirty = false;
        // Keeps the selection only if that row index still exists in the new row count.
        if (selectedRow >= cutouts.boxes.size() + (cutouts.mask.isEmpty() ? 0 : 1)) {
            selectedRow = -1;
        }
        updateButtons();
    }

    // --- editing ---

    private void remember() {
        if (cutouts == null) {
            return;
        }
        // Taken before mutating, so popping it restores the state from before the edit.
        undo.push(cutouts.copy());
        // The oldest snapshots sit at the tail; with HISTORY at 64, the 65th stored edit drops the
        // first one.
        while (undo.size() > HISTORY) {
            undo.removeLast();
        }
        // A new edit makes the redo branch invalid.
        redo.clear();
        dirty = true;
    }

    private void changed() {
        // remember() already marked dirty (so an unsaved edit survives a background refetch).
        updateButtons();
        refreshPreview();
    }

    private void undo() {
        if (undo.isEmpty() || cutouts == null) {
            return;
        }
        // The current state moves to redo, and the newest undo snapshot becomes current.
        redo.push(cutouts.copy());
        cutouts = undo.pop();
        dirty = true;
        // The rows may now stand for other boxes or the mask, so the selection is dropped.
        selectedRow = -1;
        changed();
    }

    private void redo() {
        if (redo.isEmpty() || cutouts == null) {
            return;
        }
        // Mirrors undo(): the current state moves to undo, and the newest redo snapshot becomes
        // current.
        undo.push(cutouts.copy());
        cutouts = redo.pop();
        dirty = true;
        selectedRow = -1;
        changed();
    }

    /**
     * Lower of the two fields in either order, clamped at 0; with from 10 and to 4, fromY is 4 and
     * toY is 10. Empty fields default to 0 and the top layer.
     */
    private int fromY() {
        Integer from = fromField.getIntValue();
        Integer to = toField.getIntValue();
        int a = from == null ? 0 : from;
        int b = to == null ? project.size[1] - 1 : to;
        return Math.max(0, Math.min(a, b));
    }

    /**
     * Upper of the two fields, clamped to the top layer size[1]-1.
     */
    private int toY() {
        Integer from = fromField.getIntValue();
        Integer to = toField.getIntValue();
        int a = from == null ? 0 : from;
        int b = to == null ? project.size[1] - 1 : to;
        return Math.min(project.size[1] - 1, Math.max(a, b));
    }

    private void paint(int cx, int cz, boolean add) {
        // Covers the square from cx - radius to cx + radius; columns outside the footprint are
        // skipped, so a brush at the edge paints a partial square.
        int radius = brush / 2;
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                if (x < 0 || z < 0 || x >= project.size[0] || z >= project.size[2]) {
                    continue;
                }
                // renderForeground reads x from the high 32 bits of this key and z from the low 32
                // bits.
                long key = Cutouts.column(x, z);
                if (add) {
                    int[] range = cutouts.mask.get(key);
                    // Adding widens an existing range instead of replacing it: [2,5] painted with
                    // the range 4..9 becomes [2,9]. Erasing removes the whole column entry,
                    // whatever its range.
                    cutouts.mask.put(key, range == null ? new int[]{fromY(), toY()}
                            : new int[]{Math.min(range[0], fromY()), Math.max(range[1], toY())});
                } else {
                    cutouts.mask.remove(key);
                }
            }
        }
    }

    private void fill(int cx, int cz) {
        // topName exists only after ensureMap has scanned the snapshot; before that the click does
        // nothing.
        if (topName == null) {
            return;
        }
        // Target may be null for an empty column, and Objects.equals then floods across the
        // connected empty columns.
        String target = topName[cx + cz * project.size[0]];
        Set<Long> seen = new HashSet<>();
        // Breadth-first: neighbours go on the tail and poll takes from the head.
        Deque<int[]> open = new ArrayDeque<>();
        open.add(new int[]{cx, cz});
        // The loop also stops once the seen set reaches this many distinct columns.
        while (!open.isEmpty() && seen.size() < 1048576) {
            int[] at = open.poll();
            int x = at[0], z = at[1];
            if (x < 0 || z < 0 || x >= project.size[0] || z >= project.size[2]) {
                continue;
            }
            long key = Cutouts.column(x, z);
            // Columns are marked seen before the name test, so each is tested once even when
            // queued by several neighbours.
            if (!seen.add(key)) {
                continue;
            }
            if (!Objects.equals(topName[x + z * project.size[0]], target)) {
                continue;
            }
            // Replaces any existing range with fromY..toY, unlike paint, which merges.
            cutouts.mask.put(key, new int[]{fromY(), toY()});
            open.add(new int[]{x + 1, z});
            open.add(new int[]{x - 1, z});
            open.add(new int[]{x, z + 1});
            open.add(new int[]{x, z - 1});
        }
    }

    /** Marks every column whose blocks in the from→to range are all air or natural terrain. */
    private void markNatural() {
        KineticBlockSnapshot snapshot = baseSnapshot();
        if (snapshot == null || cutouts == null) {
            return;
        }
        // The snapshot is taken before scanning, so the whole action is a single undo step.
        remember();
        // The snapshot may store one cell per scale blocks, so x, z and the Y bounds are divided
        // by scale; with scale 2 and range 0..9, layers 0 to 4 are checked.
        int scale = snapshot.scale();
        int marked = 0;
        for (int z = 0; z < project.size[2]; z++) {
            for (int x = 0; x < project.size[0]; x++) {
                boolean natural = true;
                // The && natural condition stops the column scan at the first block that is not
                // natural.
                for (int y = fromY() / scale; y <= toY() / scale && natural; y++) {
                    BlockState state = snapshot.state(x / scale, y, z / scale);
                    natural = state.isAir() || isNatural(state);
                }
                if (natural) {
                    // The column's range is replaced with fromY..toY, not merged.
                    cutouts.mask.put(Cutouts.column(x, z), new int[]{fromY(), toY()});
                    marked++;
                }
            }
        }
        KineticOverlays.toast(KineticI18n.translatable(
                "gui.realmcontrol.structure.cutouts.natural.done", marked));
        changed();
    }

    /**
     * Natural means one of the listed terrain and plant tags, gravel or clay, any replaceable
     * state, or any state holding a fluid.
     */
    private static boolean isNatural(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SNOW) || state.is(BlockTags.ICE)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.canBeReplaced() || !state.getFluidState().isEmpty();
    }

    private void importSelection() {
        if (cutouts == null) {
            return;
        }
        // Boxes come from the editor selection in world coordinates and are turned into
        // project-local ones by subtracting the project origin.
        Selection selection = EditorClient.selection();
        // Kept so an import that adds nothing leaves the redo history and dirty flag as they were.
        Deque<Cutouts> keptRedo = new ArrayDeque<>(redo);
        boolean wasDirty = dirty;
        remember();
        int added = 0;
        for (Selection.Box box : selection.cutouts) {
            // Clamped to the footprint: with origin x 100, size x 32 and a box spanning x 90..110,
            // lx is max(-10, 0) = 0 and ux is min(10, 31) = 10.
            int lx = Math.max(box.min().getX() - project.origin[0], 0);
            int ly = Math.max(box.min().getY() - project.origin[1], 0);
            int lz = Math.max(box.min().getZ() - project.origin[2], 0);
            int ux = Math.min(box.max().getX() - project.origin[0], project.size[0] - 1);
            int uy = Math.min(box.max().getY() - project.origin[1], project.size[1] - 1);
            int uz = Math.min(box.max().getZ() - project.origin[2], project.size[2] - 1);
            // Lower above upper after clamping means the box misses the footprint; boxes beyond
            // MAX_BOXES are skipped as well.
            if (lx > ux || ly > uy || lz > uz || cutouts.boxes.size() >= Cutouts.MAX_BOXES) {
                continue;
            }
            // Imported boxes are named "#n" after their list position and start as cuts (add
            // false).
            cutouts.boxes.add(new Cutouts.Box("#" + (cutouts.boxes.size() + 1), lx, ly, lz, ux, uy, uz, false));
            added++;
        }
        KineticOverlays.toast(KineticI18n.translatable("msg.realmcontrol.structure.cutout.imported", added));
        if (added == 0) {
            // Drops exactly the snapshot that remember() pushed above.
            undo.pop();
            redo.addAll(keptRedo);
            dirty = wasDirty;
        }
        changed();
    }

    private void flipSelected() {
        if (cutouts == null || selectedRow < 0 || selectedRow >= cutouts.boxes.size()) {
            return;
        }
        remember();
        Cutouts.Box box = cutouts.boxes.get(selectedRow);
        // The box is rebuilt with the same bounds and name and only add inverted.
        cutouts.boxes.set(selectedRow, new Cutouts.Box(box.name(), box.minX(), box.minY(), box.minZ(), box.maxX(),
                box.maxY(), box.maxZ(), !box.add()));
        changed();
    }

    private void deleteSelected() {
        if (cutouts == null || selectedRow < 0) {
            return;
        }
        remember();
        // A box row removes that box, and later boxes move up one index while keeping their "#n"
        // names; the mask row clears every mask column.
        if (selectedRow < cutouts.boxes.size()) {
            cutouts.boxes.remove(selectedRow);
        } else {
            cutouts.mask.clear();
        }
        selectedRow = -1;
        changed();
    }

    @Override
    protected void save() {
        if (cutouts == null) {
            return;
        }
        // Sends the current local cutouts; the page keeps editing the same object afterwards.
        StructureEditorNetwork.save(project, cutouts);
        dirty = false;
    }

    // --- map rendering + painting ---

    @Nullable private int[] column(double mx, double my) {
        // Floor keeps positions left of or above the map negative, so they return null; with cell
        // 4, mx = MAP_X - 1 gives -1, where a plain cast would give 0.
        float cell = cell();
        int x = (int) Math.floor((mx - MAP_X) / cell);
        int z = (int) Math.floor((my - MAP_Y) / cell);
        return x < 0 || z < 0 || x >= project.size[0] || z >= project.size[2] ? null : new int[]{x, z};
    }

    protected boolean onMouseClick(MouseInput input) {
        // Only left clicks that land on a map column start an edit.
        int[] at = cutouts != null && input.isLeft() ? column(input.x(), input.y()) : null;
        if (at == null) {
            return false;
        }
        // One snapshot per click covers the whole box drag or paint stroke that ends at release.
        remember();
        switch (tool) {
            case "box" -> {
                // A box drag starts as a 1×1 rectangle and is committed in onMouseRelease.
                dragStartX = dragEndX = at[0];
                dragStartZ = dragEndZ = at[1];
            }
            case "brush", "eraser" -> {
                painting = true;
                paint(at[0], at[1], tool.equals("brush"));
            }
            case "fill" -> {
                // Fill finishes within the click, so it refreshes here; box and brush refresh on
                // release.
                fill(at[0], at[1]);
                changed();
            }
            default -> { }
        }
        return true;
    }

    protected boolean onMouseDrag(MouseDragInput input) {
        // Continues only a paint stroke or a box drag; with neither active the drag is not
        // consumed.
        if (cutouts == null || !painting && dragStartX < 0) {
            return false;
        }
        float cell = cell();
        // Unlike column(), the position is clamped to the footprint, so dragging past the map
        // still reaches its border.
        int x = Math.max(0, Math.min(project.size[0] - 1, (int) Math.floor((input.x() - MAP_X) / cell)));
        int z = Math.max(0, Math.min(project.size[2] - 1, (int) Math.floor((input.y() - MAP_Y) / cell)));
        if (painting) {
            paint(x, z, tool.equals("brush"));
        } else {
            dragEndX = x;
            dragEndZ = z;
        }
        return true;
    }

    protected boolean onMouseRelease(MouseInput input) {
        // A paint stroke is refreshed only once, when it ends.
        if (painting) {
            painting = false;
            changed();
            return true;
        }
        if (dragStartX >= 0 && cutouts != null) {
            if (cutouts.boxes.size() < Cutouts.MAX_BOXES) {
                // Corners are ordered with min/max so the drag may go in any direction; Y comes
                // from the range fields at release time.
                cutouts.boxes.add(new Cutouts.Box("#" + (cutouts.boxes.size() + 1),
                        Math.min(dragStartX, dragEndX), fromY(), Math.min(dragStartZ, dragEndZ),
                        Math.max(dragStartX, dragEndX), toY(), Math.max(dragStartZ, dragEndZ), false));
            }
            // Resets to the no-drag marker, so the preview rectangle disappears.
            dragStartX = -1;
            changed();
            return true;
        }
        return false;
    }

    protected boolean onCloseRequested() {
        // Returns false when there are no unsaved edits; otherwise it opens the dialog and returns
        // true.
        if (!dirty) {
            return false;
        }
        openDialog(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.unsaved.title"),
                KineticI18n.translatable("gui.realmcontrol.structure.cutouts.unsaved.message"),
                KineticI18n.translatable("gui.realmcontrol.structure.cutouts.unsaved.discard"),
                KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"), () -> {
                    // Discarding clears dirty before leaving; the second action only closes the
                    // dialog.
                    dirty = false;
                    navigateBack();
                }, () -> { });
        return true;
    }

    private void ensureMap() {
        // Builds the map once: it returns early while the map exists or no snapshot is available
        // yet.
        KineticBlockSnapshot snapshot = baseSnapshot();
        if (map != null || snapshot == null) {
            return;
        }
        int sx = project.size[0], sz = project.size[2];
        int scale = snapshot.scale();
        int[] argb = new int[sx * sz];
        topY = new int[sx * sz];
        topName = new String[sx * sz];
        for (int z = 0; z < sz; z++) {
            for (int x = 0; x < sx; x++) {
                int i = x + z * sx;
                int color = 0xFF202428; // void
                topY[i] = -1;
                for (int y = snapshot.sizeY() - 1; y >= 0; y--) {
                    int id = snapshot.index(x / scale, y, z / scale);
                    // Palette index 0 is treated as empty, so the scan moves down to the next
                    // layer.
                    if (id == 0) {
                        continue;
                    }
                    BlockState state = snapshot.paletteState(id);
                    // Missing palette entries get a fixed red instead of their block's map colour.
                    int rgb = snapshot.isMissing(id) ? 0xD03030
                            : state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
                    // Shade rises linearly from 0.65 at layer 0 to 1.0 at the top layer; with
                    // sizeY 21 and y 10 it is 0.825. The max(1, …) guards a one-layer snapshot.
                    float shade = 0.65f + 0.35f * y / Math.max(1, snapshot.sizeY() - 1);
                    color = 0xFF000000
                            | (int) (((rgb >> 16) & 0xFF) * shade) << 16
                            | (int) (((rgb >> 8) & 0xFF) * shade) << 8
                            | (int) ((rgb & 0xFF) * shade);
                    // Stored in project blocks: with scale 2, layer 5 is reported as 10.
                    topY[i] = y * scale;
                    topName[i] = snapshot.paletteName(id);
                    break;
                }
                argb[i] = color;
            }
        }
        // Upscale each column to zoom×zoom pixels, at most 16 and about 512 px across.
        int zoom = Math.max(1, Math.min(16, 512 / Math.max(sx, sz)));
        // With a 100×40 footprint, 512 / 100 gives zoom 5 and a 500×200 image; a 20-column
        // footprint gives 25, capped at 16; anything over 512 gives 0, raised to 1.
        int[] pixels = new int[sx * zoom * sz * zoom];
        for (int py = 0; py < sz * zoom; py++) {
            for (int px = 0; px < sx * zoom; px++) {
                // Nearest-neighbour upscale: each output pixel takes the colour of the column it
                // falls in.
                pixels[px + py * sx * zoom] = argb[(px / zoom) + (py / zoom) * sx];
            }
        }
        // The texture path is derived from the hash of the project id.
        map = KineticRuntimeTextures.upload("realmcontrol", "structure_cutout_map/" + Math.abs(project.id.hashCode()),
                KineticSnapshotThumbnail.encodePng(pixels, sx * zoom, sz * zoom));
    }

    @Override
    protected void onRemoved() {
        if (map != null) {
            // Frees the uploaded texture; the null reset lets a later render build it again.
            KineticRuntimeTextures.release(map);
        }
        map = null;
        super.onRemoved();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        KineticTheme.surface(g, MAP_X, MAP_Y, mapSize(), mapSize(), KineticTheme.Surface.PANEL_ALT);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        super.renderForeground(g, mx, my, pt);
        // Called from rendering, so the map appears as soon as a base snapshot becomes available;
        // until then the loading text is shown.
        ensureMap();
        float cell = cell();
        // The footprint's size in pixels; the texture is stretched to it, so its zoom doesn't
        // affect the layout.
        int w = Math.round(project.size[0] * cell), h = Math.round(project.size[2] * cell);
        if (map != null) {
            g.texture(map, MAP_X, MAP_Y, w, h, 0, 0, map.textureWidth(), map.textureHeight());
        } else {
            g.scrollingTextCentered(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.loading"),
                    MAP_X + mapSize() / 2, MAP_Y + mapSize() / 2, mapSize() - 8, 0xFFCCCCCC, false);
        }
        // Mask cells and boxes.
        if (cutouts != null) {
            for (Map.Entry<Long, int[]> entry : cutouts.mask.entrySet()) {
                long key = entry.getKey();
                // Unpacks the mask key: high 32 bits are x, low 32 bits are z.
                int x = (int) (key >> 32);
                int z = (int) key;
                rect(g, x, z, x, z, cell, 0x80E03030);
            }
            for (int i = 0; i < cutouts.boxes.size(); i++) {
                Cutouts.Box box = cutouts.boxes.get(i);
                // Add boxes are green and cut boxes red; the selected box gets a yellow outline.
                int fill = box.add() ? 0x6040C040 : 0x70E03030;
                rect(g, box.minX(), box.minZ(), box.maxX(), box.maxZ(), cell, fill);
                int x1 = MAP_X + Math.round(box.minX() * cell), z1 = MAP_Y + Math.round(box.minZ() * cell);
                // Uses max + 1 so the inclusive last column is fully covered.
                int x2 = MAP_X + Math.round((box.maxX() + 1) * cell), z2 = MAP_Y + Math.round((box.maxZ() + 1) * cell);
                g.outline(x1, z1, x2 - x1, z2 - z1, i == selectedRow ? 0xFFFFDD33 : box.add() ? 0xFF55DD55 : 0xFFFF5555);
            }
        }
        // Draws the box drag in progress from its start column to the current one.
        if (dragStartX >= 0) {
            rect(g, Math.min(dragStartX, dragEndX), Math.min(dragStartZ, dragEndZ),
                    Math.max(dragStartX, dragEndX), Math.max(dragStartZ, dragEndZ), cell, 0x60FFDD33);
        }
        g.outline(MAP_X, MAP_Y, w, h, 0xFF606A78);
        // Range labels and hover tooltip.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.range"), SIDE_X, 50, 48,
                0xFFFFFFFF, false);
        g.scrollingText(Component.literal("–"), SIDE_X + 100, 50, 8, 0xFFFFFFFF, false);
        // The hover tooltip needs topY, so it appears only after the map is built; empty columns
        // use their own message.
        int[] at = column(mx, my);
        if (at != null && topY != null) {
            int i = at[0] + at[1] * project.size[0];
            Component line = topName[i] == null
                    ? KineticI18n.translatable("gui.realmcontrol.structure.cutouts.column_empty", at[0], at[1])
                    : KineticI18n.translatable("gui.realmcontrol.structure.cutouts.column", at[0], at[1], topName[i], topY[i]);
            showTooltip(line);
        }
    }

    /**
     * Fills the inclusive column range; with cell 4, minX 2 and maxX 3 it spans MAP_X + 8 to MAP_X
     * + 16.
     */
    private static void rect(KineticGraphics g, int minX, int minZ, int maxX, int maxZ, float cell, int argb) {
        g.fill(MAP_X + Math.round(minX * cell), MAP_Y + Math.round(minZ * cell),
                MAP_X + Math.round((maxX + 1) * cell), MAP_Y + Math.round((maxZ + 1) * cell), argb);
    }

    // --- the explicit box list ---

    private final class BoxList extends KineticRowList<Integer> {

        /**
         * Rows are 16 px tall; the items are row indices set by updateButtons, so each row reads
         * the current cutouts when drawn.
         */
        BoxList(int x, int y, int width, int height) {
            super(x, y, width, height, 16);
        }

        @Override
        protected void renderRow(KineticGraphics g, Integer row, int index, int x, int y, int width, int height,
                                 boolean hovered, boolean selected) {
            if (cutouts == null) {
                return;
            }
            Component text;
            int color;
            // Indices at or past the box count stand for the mask summary row.
            if (row < cutouts.boxes.size()) {
                Cutouts.Box box = cutouts.boxes.get(row);
                text = KineticI18n.translatable(box.add() ? "gui.realmcontrol.structure.cutouts.row.add"
                                : "gui.realmcontrol.structure.cutouts.row.cut",
                        box.name(), box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
                color = box.add() ? 0xFF77DD77 : 0xFFFF7777;
            } else {
                text = KineticI18n.translatable("gui.realmcontrol.structure.cutouts.row.mask", cutouts.mask.size());
                color = 0xFFFF7777;
            }
            // The highlight follows the page's selectedRow, not the list's own selected flag.
            if (row == selectedRow) {
                KineticTheme.stateOutline(g, x, y, width, height, true, false, false);
            }
            g.scrollingText(text, x + 4, y + (height - g.lineHeight()) / 2 + 1, width - 8, color, false);
        }

        @Override
        protected boolean onRowClick(Integer row, int index, MouseInput input) {
            // Only a left click selects, and updateButtons then enables flip or delete to match
            // the row.
            if (!input.isLeft()) {
                return false;
            }
            selectedRow = row;
            updateButtons();
            return true;
        }

        /**
         * Shown when there are no rows: no boxes and an empty mask.
         */
        protected Component emptyText() {
            return KineticI18n.translatable("gui.realmcontrol.structure.cutouts.none");
        }
    }
}
