/*
 * Edits the container, spawner and entity markers of one structure project. A 3D structure view on
 * the left shows either a coarse overview or a full-scale window. The right column switches
 * between a filtered, searchable row list and an inspector for the current marker's kind. Control
 * listeners change the `markers` working copy in place; `dirty` records unsaved edits, and `save`
 * sends the copy to the server and takes a new `saved` baseline. Previews, cutouts, marker lists
 * and entity scan results arrive asynchronously, and request counters or project-id checks drop
 * stale replies. Filter, search, scroll, selection, window and cameras are kept in a static
 * `MarkerView` and restored when the same project is reopened.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.selector.KineticSelectors;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticEntityPreview;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.inventory.KineticItemText;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.client.CutoutSnapshots;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.client.EntityModels;
import dev.dorbetro.realmcontrol.structure.network.BlockEditNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.EntityEdits;
import dev.dorbetro.realmcontrol.structure.project.InventoryEdits;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

/** 容器/刷怪笼/实体标记细节编辑：左侧结构预览，右侧可搜索列表，选中后按标记类型切换编辑栏。 */
public final class MarkersPage extends KineticPage implements EditorClient.Listener {
    /**
     * Y coordinate where the view and the inspector start, below the header buttons; the header
     * separator is drawn at TOP - 4.
     */
    private static final int TOP = 28;
    /**
     * Width of the right column. `inspectorX` places it 4 pixels from the right edge, and the
     * structure view takes the rest of the width minus margins.
     */
    private static final int INSPECTOR_W = 228;
    /**
     * Height of one list row. `RowList` draws each row ROW_HEIGHT - ROW_GAP tall, so a 2-pixel gap
     * shows between rows.
     */
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_GAP = 2;
    /**
     * Vertical step between inspector control rows; `slotsY` puts the equipment slots below four
     * such rows.
     */
    private static final int ROW_STEP = 22;
    /**
     * Width of the label column in the inspector; container and spawner controls start LABEL_W + 4
     * pixels to the right of it.
     */
    private static final int LABEL_W = 56;
    /**
     * Edge of one equipment slot square; `slotX` spaces the slots SLOT + 2 pixels apart.
     */
    private static final int SLOT = 18;
    /**
     * Size of the entity model box. The entity controls sit to its right, starting at MODEL_W + 4.
     */
    private static final int MODEL_W = 60;
    private static final int MODEL_H = 86;
    // 停止输入超过该时长后提交名字/生命值改动。
    private static final long TYPING_NANOS = 500_000_000L;
    /**
     * Mod id checked in `editTable` before a table is handed reflectively to that mod's own loot
     * editor.
     */
    private static final String CONTENTSTUDIO = "contentstudio";
    /**
     * Marker and row color for configured markers: a container using a table, a custom spawner, or
     * an entity with edited data. A color of 0 means no highlight.
     */
    private static final int CONFIGURED = KineticTheme.indicatorColor(KineticTheme.Indicator.INFO);
    /**
     * Color for entities that `markers.keeps` reports as dropped; it takes priority over the
     * configured color.
     */
    private static final int LEFT_OUT = KineticTheme.indicatorColor(KineticTheme.Indicator.DANGER);

    /**
     * One value per marker list. Each `Row` fills exactly the one payload that matches its kind,
     * as built in `rows`.
     */
    enum MarkerKind { CONTAINER, SPAWNER, ENTITY }
    /**
     * Keys are "c:x,y,z" for containers, "s:x,y,z" for spawners, and `EntityMark.key()` for
     * entities. The key ties a row to its list entry, its view marker, the selection and the
     * entity caches.
     */
    record Row(MarkerKind kind, String key, @Nullable Markers.Container container,
               @Nullable Markers.Spawner spawner, @Nullable Markers.EntityMark entity) { }

    /** Last view state, restored when the same project is reopened; cleared on logout. */
    private record MarkerView(String project, String filter, String search, int scroll,
                               String current, List<String> selected, BlockPos origin,
                               KineticStructureView.CameraState camera,
                               KineticStructureView.CameraState overviewCamera) {
    }

    /**
     * Project whose id filters the incoming network callbacks. Its `blockRevision` is updated
     * whenever a block or inventory save reports a new revision.
     */
    private final StructureProject project;
    /**
     * Working marker set. Listeners mutate its objects in place; `markersArrived` replaces it only
     * while `dirty` is false.
     */
    private Markers markers;
    /**
     * Baseline from the last save or server message. It supplies the default text of the table
     * field.
     */
    private Markers saved;
    /**
     * Per-table state keyed by table id, holding "exists", "weighted_editable" and "missing". Read
     * by `tableColor`, the container inspector and `editTable`, and extended locally by
     * `acceptTable`.
     */
    private JsonObject tables;
    /**
     * Set by `changed`, by sent entity deltas and by applied entity replies. Cleared by `save` or
     * by choosing discard in the close dialog. While set, server marker lists do not overwrite
     * local edits.
     */
    private boolean dirty;
    /**
     * True only while `syncDetail` writes values into controls, so the change listeners skip these
     * programmatic updates instead of treating them as edits.
     */
    private boolean syncing;

    /**
     * One of "all", "containers", "spawners" or "entities"; any other value falls to the
     * show-everything branch of `shownByFilter`.
     */
    private String filter = "all";
    private String search = "";
    /**
     * Key of the marker shown in the inspector; null means list mode. A key with no matching row
     * also makes `currentRow` null, which likewise shows the list.
     */
    @Nullable private String current;
    /**
     * Insertion-ordered, so its first key serves as the anchor for shift-click ranges and as the
     * fallback current after a ctrl-deselect.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    private KineticStructureView view;
    private RowList list;
    private KineticDropdown filterBox;
    private KineticTextField searchField;
    private KineticButton listButton;
    private KineticButton overviewButton;
    private KineticDropdown containerMode;
    private KineticDropdown spawnerMode;
    private KineticTextField tableField;
    private KineticButton pickButton;
    private KineticButton newTableButton;
    private KineticButton editTableButton;
    private KineticButton inventoryButton;
    private KineticButton spawnerButton;
    private KineticToggle keepToggle;
    private KineticToggle aiToggle;
    private KineticToggle stayToggle;
    private KineticTextField nameField;
    private KineticNumberField healthField;
    private KineticButton dataButton;
    private KineticButton revertButton;

    /**
     * Listener of the latest preview request; `onRemoved` cancels it.
     */
    private StructurePreviewClient.Listener previewListener;
    /**
     * Overview result waiting for or holding applied cutouts. It is cleared on each new request,
     * and compared by identity before an async cutout image is shown.
     */
    @Nullable private StructurePreviewClient.Result previewResult;
    /**
     * Cutout regions from `detailArrived`. They are applied to the overview image and hide markers
     * lying in cut space.
     */
    @Nullable private Cutouts cutouts;
    /**
     * Snapshot now in the view. Scale 1 means a full-resolution window, which is the only case
     * that allows block and inventory editing.
     */
    @Nullable private KineticBlockSnapshot shown;
    /**
     * Project coordinate of the window's minimum corner, or null for the overview. View
     * coordinates equal project coordinates minus this origin.
     */
    @Nullable private BlockPos windowOrigin;
    /**
     * Window position and exact block parsed from a "window:" or "block:" focus. `build` consumes
     * both once.
     */
    @Nullable private BlockPos initialWindow;
    @Nullable private BlockPos initialBlock;
    /**
     * Action to run when the requested window snapshot arrives, such as opening a block or an
     * inventory. It is kept so a rebuild can request the same window again with it.
     */
    @Nullable private Runnable windowReady;
    /**
     * Incremented on each preview request. Listener callbacks compare their captured value with
     * it, so only the latest request reaches the view.
     */
    private int previewRequest;
    /**
     * Incremented on each preview request and each `showPreview` call, so an older cutout job
     * finishing late is ignored.
     */
    private int imageRequest;
    private int listScroll;
    /**
     * Key of the latest requested preview. The overview key is `ProjectPreview.PREFIX` plus the
     * project id; window keys come from `ProjectPreview.windowId`.
     */
    private String previewKey;
    /**
     * Camera of the current preview. `overviewCamera` separately keeps the overview's camera, so
     * returning from a window restores it.
     */
    private KineticStructureView.CameraState camera;
    private KineticStructureView.CameraState overviewCamera;
    /**
     * Shared by all instances and cleared on logout. Written by `rememberView`, read only by the
     * constructor.
     */
    @Nullable private static MarkerView lastView;
    /**
     * Id of a pending inventory save, or 0 when none is pending. While non-zero, another inventory
     * edit is refused, and only a reply carrying this id is handled.
     */
    private int inventoryRequest;
    /**
     * `System.nanoTime` of the inventory submission; `onTick` gives up after 30 seconds.
     */
    private long inventorySubmitted;

    static {
        // 退出登录时丢弃记住的视图状态。
        KineticClientEvents.onLogout(() -> lastView = null);
    }

    /**
     * Restores the last view only when no focus is given and the project matches. Otherwise, when
     * opened from the structure editor, it borrows that page's camera for the overview. The focus
     * string is parsed afterwards. `markers` and `saved` each come from their own `copy()` call,
     * so edits to the working set can be compared with the baseline.
     */
    public MarkersPage(StructureProject project, Markers markers, JsonObject tables, String focus) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.markers.title"));
        useCanvas(640, 360, 4);
        this.project = project;
        this.markers = markers.copy();
        this.saved = markers.copy();
        this.tables = tables;
        // A non-blank focus always skips restoring, so an explicit target never mixes with old
        // selection state.
        if (focus.isBlank() && lastView != null && project.id.equals(lastView.project())) {
            filter = lastView.filter();
            search = lastView.search();
            listScroll = lastView.scroll();
            current = lastView.current();
            // Keep only saved selections whose markers still exist.
            Set<String> visible = new HashSet<>(lastView.selected());
            // Works by elimination. The set starts with every remembered key, and each key that
            // still exists is removed, so it ends up holding the vanished keys; the next loop
            // keeps the others in their old order. Example: remembered [c:1,2,3, s:0,0,0], where
            // only c:1,2,3 still exists, leaves s:0,0,0 in the set and selects c:1,2,3.
            for (Row row : allRows()) visible.remove(row.key());
            for (String key : lastView.selected()) if (!visible.contains(key)) selected.add(key);
            // If the remembered current was dropped, the first surviving selection takes its
            // place, or null for list mode.
            if (!selected.contains(current)) current = selected.stream().findFirst().orElse(null);
            windowOrigin = lastView.origin();
            // Restoring `previewKey` makes `requestPreview` see the same key and keep the restored
            // camera instead of resetting it.
            previewKey = windowOrigin == null ? ProjectPreview.PREFIX + project.id
                    : ProjectPreview.windowId(project.id, windowOrigin);
            camera = lastView.camera();
            overviewCamera = lastView.overviewCamera();
        } else if (focus.isBlank()
                && KineticGui.currentPage() instanceof StructureEditorPage editor) {
            // `currentPage` is still the editor page at this point, because this page has not been
            // opened yet.
            overviewCamera = editor.selectedCamera(project.id);
        }
        // focus 可含多项，以分号分隔；第一项成为当前项。
        for (String key : focus.split(";")) {
            if (key.isBlank()) continue;
            // "entities" focuses the entities list as a whole: it sets the filter and selects nothing.
            if (key.equals("entities")) {
                filter = key;
                continue;
            }
            // "block:" is 6 characters and "window:" is 7. The rest is resolved against the
            // project; if it does not resolve to a position, the entry is ignored. A block entry
            // also records the exact block, so `build` opens the block editor once the window
            // loads.
            if (key.startsWith("block:") || key.startsWith("window:")) {
                boolean block = key.startsWith("block:");
                BlockPos position = ProjectPreview.position(key.substring(block ? 6 : 7), project);
                if (position != null) {
                    initialWindow = position;
                    if (block) initialBlock = position;
                }
                continue;
            }
            // 不带 @ 的实体键（e:类型）展开成该类型的所有实体。
            List<String> keys = new ArrayList<>();
            // Example: "e:" followed by a type id and no '@' selects every entity mark of that
            // type; any other key is used as written, even if no marker has it.
            if (key.startsWith("e:") && key.indexOf('@') < 0) {
                for (Markers.EntityMark mark : this.markers.entities) {
                    if (mark.type.equals(key.substring(2))) keys.add(mark.key());
                }
            } else {
                keys.add(key);
            }
            for (String one : keys) {
                // Only the first key gathered across all focus entries becomes current; later ones
                // are just added to the selection.
                if (current == null) current = one;
                selected.add(one);
            }
        }
    }

    StructureProject project() {
        return project;
    }

    /**
     * Left edge of the right column, 4 pixels in from the page's right edge.
     */
    private int inspectorX() {
        return width() - 4 - INSPECTOR_W;
    }

    @Override
    protected void build(KineticUi ui) {
        rememberView();
        ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
                .onClick(this::close).build();
        // 仅在精细窗口中显示，用于回到总览。
        overviewButton = ui().button(48, 4, 91)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.block_edit.overview"))
                .onClick(this::requestOverview).build();
        // Save button, right-aligned in the header.
        ui().button(width() - 4 - 48, 4, 48)
                .text(KineticI18n.translatable("gui.realmcontrol.worldgen.worldgen.save_all"))
                .onClick(this::save).build();

        // The view fills the area left of the inspector, keeping a 4-pixel margin on each side.
        view = ui.add(new KineticStructureView(4, TOP, inspectorX() - 8, height() - TOP - 4));
        view.setPickListener(new KineticStructureView.PickListener() {
            // Clicks reported without a cell are always handled as marker selection.
            @Override public void clicked(@Nullable KineticStructureView.Marker marker, MouseInput input) {
                pick(marker, input);
            }

            @Override public void clicked(@Nullable KineticStructureView.Marker marker,
                                          @Nullable BlockPos cell, int scale, MouseInput input) {
                // 无修饰键点空白格：精细视图打开方块编辑，粗预览放大到该处的精细窗口；其它点击按标记选择处理。
                if (marker != null || cell == null || input.hasControl() || input.hasShift()) {
                    pick(marker, input);
                } else if (scale == 1) {
                    openBlock(projectPosition(cell));
                } else if (scale > 1) {
                    // On a coarse preview the cell is scaled back to blocks. Example: scale 4 and
                    // cell (2,0,3) give the centre (10,2,14), clamped inside the project, and a
                    // window around it is loaded.
                    requestWindow(ProjectPreview.windowOrigin(project, coarseCenter(cell, scale)), null);
                }
            }

            // Activating a marker centres the camera on its box without changing the selection.
            @Override public void activated(KineticStructureView.Marker marker) {
                lookAt(marker);
            }
        });

        int x = inspectorX();
        int filterW = 76;
        List<KineticDropdown.Option> filters = new ArrayList<>();
        // Option values double as filter names and as suffixes of the translation keys.
        for (String option : List.of("all", "containers", "spawners", "entities")) {
            filters.add(new KineticDropdown.Option(option,
                    KineticI18n.translatable("gui.realmcontrol.structure.markers.filter." + option)));
        }
        // Changing the filter updates both the list and the view markers, since both use
        // `shownByFilter`.
        filterBox = ui().dropdown(x, TOP, filterW, filters).selected(filter)
                .onChange(value -> {
                    filter = value;
                    refreshList();
                    refreshMarkers();
                }).build();
        searchField = ui().textField(x + filterW + 4, TOP, INSPECTOR_W - filterW - 4)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.markers.search"))
                .build();
        searchField.setTextValue(search);
        searchField.onTextChange(value -> {
            // Stored trimmed and lower-cased, because `matches` compares it against lower-cased
            // row text.
            search = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            refreshList();
        });
        int listY = TOP + 24;
        // The list starts 24 pixels below TOP, under the filter and search row, and fills the
        // column down to a 4-pixel margin.
        list = ui.add(new RowList(x, listY, INSPECTOR_W, height() - TOP - 24 - 4));
        // Shares the filter box's position; `syncDetail` shows exactly one of them depending on
        // whether a marker is current.
        listButton = ui().button(x, TOP, 40)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.list"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.list.tooltip"))
                .onClick(() -> select(null, false)).build();

        // All three inspectors lay their controls out on the same rows from `listY` down;
        // `syncDetail` shows only those of the current kind.
        int y = listY;
        int rowH = ROW_STEP;
        int fieldX = x + LABEL_W + 4;
        int fieldW = INSPECTOR_W - LABEL_W - 4;

        containerMode = ui().dropdown(fieldX, y, fieldW, List.of(
                new KineticDropdown.Option("keep",
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.container.keep"),
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.container.keep.tooltip")),
                new KineticDropdown.Option("table",
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.container.table"),
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.container.table.tooltip"))))
                .selected("keep").onChange(value -> {
                    // Ignores the `setSelectedValue` calls that `syncDetail` makes.
                    if (syncing) {
                        return;
                    }
                    // Applies to every selected container. Containers that are not lootable are
                    // forced to "keep" whatever was chosen.
                    forContainers(container -> container.mode = container.lootable ? value : "keep");
                    changed();
                }).build();
        int pickW = 44;
        tableField = ui().textField(fieldX, y + rowH, fieldW - pickW - 4)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.placeholder"))
                .build();
        tableField.limitTextLength(256);
        // A blank value is allowed and clears the table. Anything else must be a valid id once
        // trimmed and lower-cased, the same form the listener stores.
        tableField.setValidator(value -> value.isBlank()
                || StructureProject.validId(value.trim().toLowerCase(Locale.ROOT)));
        tableField.onTextChange(value -> {
            // The `syncing` check skips text written by `syncDetail`, so showing a container does
            // not copy its own table back into the selection.
            if (syncing || value == null) {
                return;
            }
            String table = value.trim().toLowerCase(Locale.ROOT);
            forContainers(container -> {
                container.table = table;
                // Typing a non-empty id switches lootable containers to table mode; clearing the
                // field leaves their mode unchanged.
                if (container.lootable && !table.isEmpty()) {
                    container.mode = "table";
                }
            });
            changed();
        });
        // The picker starts from the current field text and hands the chosen id to `useTable`.
        pickButton = ui().button(fieldX + fieldW - pickW, y + rowH, pickW)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.pick"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.pick.tooltip"))
                .onClick(() -> openChild(new LootTablePickerPage(tableField.textValue().trim(), this::useTable)))
                .build();
        // Two buttons share the field width with a 4-pixel gap. Example: fieldW = 228 - 56 - 4 =
        // 168, so halfW = 82 and the edit button is 168 - 82 - 4 = 82 wide.
        int halfW = (fieldW - 4) / 2;
        newTableButton = ui().button(fieldX, y + rowH * 2, halfW)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.new"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.new.tooltip"))
                .onClick(() -> {
                    // A new table is created for the current container only; assigning it
                    // afterwards goes through `acceptTable`.
                    Markers.Container container = currentContainer();
                    if (container != null) {
                        openChild(new NewLootTablePage(this, container, false));
                    }
                }).build();
        editTableButton = ui().button(fieldX + halfW + 4, y + rowH * 2, fieldW - halfW - 4)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.edit"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.edit.tooltip"))
                .onClick(this::editTable).build();
        // Enabled by `syncDetail` only for exactly one container in keep mode with no inventory
        // save pending.
        inventoryButton = ui().button(fieldX, y + rowH * 3, fieldW)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.block_edit.inventory"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.block_edit.inventory_hint"))
                .onClick(this::editInventory).build();

        // Occupies the same row as `containerMode`; the two are never visible at once.
        spawnerMode = ui().dropdown(fieldX, y, fieldW, List.of(
                new KineticDropdown.Option("keep",
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.keep")),
                new KineticDropdown.Option("custom",
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.custom"))))
                .selected("keep").onChange(value -> {
                    if (syncing) {
                        return;
                    }
                    forSpawners(spawner -> spawner.mode = value);
                    changed();
                }).build();
        spawnerButton = ui().button(fieldX, y + rowH, fieldW)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.edit"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.edit.tooltip"))
                .onClick(() -> {
                    // The spawner editor gets every selected spawner, or the current one when none
                    // is selected.
                    List<Markers.Spawner> targets = selectedSpawners();
                    if (!targets.isEmpty()) {
                        openChild(new SpawnerPage(this, targets));
                    }
                }).build();

        // Entity controls sit right of the model box. With the constants above, entityW = 228 - 60
        // - 4 = 164 and toggleW = (164 - 4) / 2 = 80.
        int entityW = INSPECTOR_W - MODEL_W - 4;
        int entityX = x + MODEL_W + 4;
        int toggleW = (entityW - 4) / 2;
        // Changes only the local marker set, through `changed`; no entity request is sent.
        keepToggle = ui().toggle(entityX, y, entityW)
                .labels(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.kept"),
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.dropped"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.keep.tooltip"))
                .onChange(value -> {
                    if (syncing) return;
                    for (Row entityRow : selectedRows(MarkerKind.ENTITY)) {
                        Markers.EntityMark mark = entityRow.entity();
                        // 与该类型的默认保留设置一致时不单独记录。
                        mark.keep = value == markers.keepsType(mark.type) ? null : value;
                    }
                    changed();
                }).build();
        nameField = ui().textField(entityX, y + rowH, entityW)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.name"))
                .build();
        nameField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.name.tooltip"));
        nameField.limitTextLength(64);
        // Typing only marks the name as pending and restarts the idle timer. `onTick` or
        // `flushTyping` sends it later through `applyFields`.
        nameField.onTextChange(value -> {
            if (syncing) return;
            nameTyped = true;
            typedAt = System.nanoTime();
        });
        // Optional decimal input kept between 1 and `EntityEdits.MAX_HEALTH`; an empty field
        // yields no value, and no health is sent.
        healthField = ui().numberField(entityX, y + rowH * 2, entityW, NumberType.DECIMAL)
                .range(1, EntityEdits.MAX_HEALTH).optional().build();
        healthField.setPlaceholder(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.health"));
        healthField.setTooltip(KineticI18n.translatable(
                "gui.realmcontrol.structure.markers.entity.health.tooltip", 1024));
        healthField.onTextChange(value -> {
            if (syncing) return;
            healthTyped = true;
            typedAt = System.nanoTime();
        });
        // Sends "no_ai" as the inverse of the toggle. The same delta also carries any name or
        // health still pending from typing.
        aiToggle = ui().toggle(entityX, y + rowH * 3, toggleW)
                .labels(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.ai_on"),
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.ai_off"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.ai.tooltip"))
                .onChange(value -> {
                    if (syncing) return;
                    JsonObject fields = new JsonObject();
                    fields.addProperty("no_ai", !value);
                    applyFields(fields);
                }).build();
        // Sends "persistent" for the current entity; the reply from the server then updates its
        // data.
        stayToggle = ui().toggle(entityX + toggleW + 4, y + rowH * 3, entityW - toggleW - 4)
                .labels(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.stays"),
                        KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.despawns"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.stay.tooltip"))
                .onChange(value -> {
                    if (syncing) return;
                    JsonObject fields = new JsonObject();
                    fields.addProperty("persistent", value);
                    applyFields(fields);
                }).build();
        int revertW = 52;
        // The data and revert buttons sit 4 pixels below the equipment slots.
        int dataY = slotsY() + SLOT + 4;
        dataButton = ui().button(x, dataY, INSPECTOR_W - revertW - 4)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.data"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.data.tooltip"))
                .onClick(this::editData).build();
        revertButton = ui().button(x + INSPECTOR_W - revertW, dataY, revertW)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.revert"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.revert.tooltip"))
                .onClick(this::revertData).build();

        if (initialWindow != null) {
            // 带着定位进入：显示该处附近的精细窗口；定位到方块时随后打开方块编辑。
            BlockPos target = initialWindow;
            BlockPos exact = initialBlock;
            initialWindow = null;
            initialBlock = null;
            requestWindow(ProjectPreview.windowOrigin(project, target), exact);
        } else if (shown != null) {
            view.setSnapshot(shown);
            if (camera != null) view.restoreCamera(camera);
            refreshEntities();
        } else if (windowOrigin != null) {
            requestWindowAction(windowOrigin, windowReady);
        } else {
            // Otherwise the overview is loaded; `requestOverview` also asks for the cutout
            // details.
            requestOverview();
        }
        // The window branches skip `requestOverview`, which normally requests the DETAIL data, so
        // cutouts are fetched here when still missing.
        if (windowOrigin != null && cutouts == null) {
            StructureEditorNetwork.request(
                    StructureEditorNetwork.ProjectRequestPacket.Kind.DETAIL, project.id, "");
        }
        overviewButton.setControlVisible(windowOrigin != null);
        // The list is filled before its scroll offset is restored, so the offset applies to the
        // real rows.
        refreshList();
        list.setScrollOffset(listScroll);
        refreshMarkers();
        syncDetail();
        Row row = currentRow();
        // Asks for scan data of a current entity so its inspector can fill in; `requestEntity`
        // skips keys already cached or pending.
        if (row != null && row.entity() != null) {
            requestEntity(row.entity());
        }
    }

    private int slotsY() {
        // With the constants above, this gives 28 + 24 + 88 + 2 = 142, directly below four
        // inspector rows.
        return TOP + 24 + ROW_STEP * 4 + 2;
    }

    private int slotX(int index) {
        // Example: index 2 lies 60 + 40 pixels right of the inspector's left edge.
        return inspectorX() + LABEL_W + 4 + index * (SLOT + 2);
    }

    /**
     * Leaves window mode and drops any pending window action. The DETAIL request leads to
     * `detailArrived`, which applies cutouts to this overview through `showPreview`.
     */
    private void requestOverview() {
        windowReady = null;
        windowOrigin = null;
        overviewButton.setControlVisible(false);
        requestPreview(ProjectPreview.PREFIX + project.id, result -> {
            previewResult = result;
            showPreview();
        });
        StructureEditorNetwork.request(
                StructureEditorNetwork.ProjectRequestPacket.Kind.DETAIL, project.id, "");
    }

    private void requestWindow(BlockPos origin, @Nullable BlockPos focus) {
        // A focus block becomes the ready action, which opens the block editor once the window
        // arrives.
        requestWindowAction(origin, focus == null ? null : () -> openBlock(focus));
    }

    /**
     * `windowOrigin` is set before the request, so the callback can tell whether this window is
     * still the wanted one. Results that are not full-scale are ignored. The ready action runs
     * once, and only if the origin has not changed since.
     */
    private void requestWindowAction(BlockPos origin, @Nullable Runnable ready) {
        windowOrigin = origin;
        windowReady = ready;
        overviewButton.setControlVisible(true);
        requestPreview(ProjectPreview.windowId(project.id, origin), result -> {
            if (result.snapshot().scale() != 1) return;
            show(result.snapshot());
            if (!origin.equals(windowOrigin)) return;
            windowReady = null;
            if (ready != null) ready.run();
        });
    }

    /**
     * Both counters are bumped, so replies to older previews and unfinished cutout jobs are
     * dropped. The current camera is stored first. On a key change, the overview gets its
     * remembered camera and a window gets null, which resets the view; a repeated key keeps the
     * camera.
     */
    private void requestPreview(String key, Consumer<StructurePreviewClient.Result> finished) {
        int request = ++previewRequest;
        imageRequest++;
        rememberCamera();
        if (!key.equals(previewKey)) {
            // Switching previews: the overview restores its remembered camera,
            // a window starts from the default view.
            camera = key.equals(ProjectPreview.PREFIX + project.id) ? overviewCamera : null;
        }
        previewKey = key;
        // Clears the old image, markers, entities and message so nothing from the previous preview
        // stays visible while loading.
        previewResult = null;
        shown = null;
        view.setSnapshot(null);
        if (camera == null) view.resetView();
        else view.restoreCamera(camera);
        view.setMarkers(List.of());
        view.setEntities(null);
        view.setMessage(null);
        view.setLoading(0F);
        previewListener = new StructurePreviewClient.Listener() {
            @Override public void progress(float share) {
                // Progress is shown only while no snapshot is displayed.
                if (request == previewRequest && view.snapshot() == null) view.setLoading(share);
            }

            @Override public void finished(StructurePreviewClient.Result result) {
                if (request == previewRequest) finished.accept(result);
            }

            @Override public void failed(Component reason) {
                if (request == previewRequest) view.setMessage(reason);
            }
        };
        // Passes `project.blockRevision`, which `blockSaved` updates after every block or
        // inventory save.
        StructurePreviewClient.request(key, project.blockRevision, previewListener);
    }

    private BlockPos viewOrigin() {
        // Overview snapshots use project coordinates directly, so their origin is zero.
        return windowOrigin == null ? BlockPos.ZERO : windowOrigin;
    }

    private BlockPos projectPosition(BlockPos cell) {
        BlockPos origin = viewOrigin();
        return cell.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    /**
     * Maps a coarse cell to the block at its centre, capped at the last index of each project
     * axis. Example: project x size 20, scale 8, cell x 2 → min(19, 16 + 4) = 19.
     */
    private BlockPos coarseCenter(BlockPos cell, int scale) {
        return new BlockPos(
                Math.min(project.size[0] - 1, cell.getX() * scale + scale / 2),
                Math.min(project.size[1] - 1, cell.getY() * scale + scale / 2),
                Math.min(project.size[2] - 1, cell.getZ() * scale + scale / 2));
    }

    /**
     * Works only on a full-scale snapshot. The position is converted to window-local coordinates,
     * and positions outside the window return silently. Palette index 0 gets the empty toast, and
     * blocks with a block entity get the protected toast. Pending typing is flushed before the
     * child page opens.
     */
    private void openBlock(BlockPos position) {
        if (shown == null || shown.scale() != 1) return;
        BlockPos origin = viewOrigin();
        int x = position.getX() - origin.getX();
        int y = position.getY() - origin.getY();
        int z = position.getZ() - origin.getZ();
        if (x < 0 || y < 0 || z < 0
                || x >= shown.sizeX() || y >= shown.sizeY() || z >= shown.sizeZ()) return;
        int index = shown.index(x, y, z);
        if (index == 0) {
            KineticOverlays.toast(KineticI18n.translatable("gui.realmcontrol.structure.block_edit.empty"));
            return;
        }
        if (shown.paletteState(index).hasBlockEntity()) {
            KineticOverlays.toast(KineticI18n.translatable("msg.realmcontrol.structure.block_edit.protected"));
            return;
        }
        flushTyping();
        openChild(new BlockEditPage(project, position, shown.paletteName(index), this::blockSaved));
    }

    /**
     * Stores the new revision and reloads whichever preview is active, so the changed block shows.
     */
    private void blockSaved(int revision) {
        project.blockRevision = revision;
        previewResult = null;
        if (windowOrigin == null) requestOverview();
        else requestWindow(windowOrigin, null);
    }

    /**
     * Inventory editing needs one container, in keep mode, with no other save pending.
     */
    private void editInventory() {
        Markers.Container container = currentContainer();
        if (container == null || inventoryRequest != 0 || !"keep".equals(container.mode)
                || selectedRows(MarkerKind.CONTAINER).size() != 1) return;
        openInventory(new BlockPos(container.x, container.y, container.z), true);
    }

    /**
     * Reads the block entity NBT from the shown snapshot when it is full-scale and contains the
     * position. If not, and `mayZoom` is set, it loads a window around the position and retries
     * once with `mayZoom` false, so it cannot loop.
     */
    private void openInventory(BlockPos position, boolean mayZoom) {
        BlockPos origin = viewOrigin();
        int x = position.getX() - origin.getX();
        int y = position.getY() - origin.getY();
        int z = position.getZ() - origin.getZ();
        CompoundTag original = shown != null && shown.scale() == 1
                && x >= 0 && y >= 0 && z >= 0 && x < shown.sizeX()
                && y < shown.sizeY() && z < shown.sizeZ()
                ? shown.blockEntity(x, y, z) : null;
        if (original == null && mayZoom) {
            requestWindowAction(ProjectPreview.windowOrigin(project, position),
                    () -> openInventory(position, false));
            return;
        }
        // Only the fixed items are offered for editing; a null result means the block has no fixed
        // inventory.
        CompoundTag fixed = InventoryEdits.fixedItems(original);
        if (fixed == null) {
            KineticOverlays.toast(KineticI18n.translatable(
                    "gui.realmcontrol.structure.block_edit.no_fixed_inventory"));
            return;
        }
        // The original text lets an unchanged result be skipped, and is also sent along with the
        // replacement.
        String expected = fixed.toString();
        // The validator returns null to accept a value, or an error message. The text must fit
        // `MAX_INVENTORY` characters and parse as items.
        KineticSelectors.openNbtEditor(expected, value -> value.length() <= BlockEditNetwork.MAX_INVENTORY
                && InventoryEdits.parse(value) != null ? null
                : KineticI18n.translatable("msg.realmcontrol.structure.block_edit.invalid_items")
                        .getString(), replacement -> {
            if (expected.equals(replacement)) return;
            // A new id and timestamp are taken before sending, so the reply match and the `onTick`
            // timeout both apply to this save.
            inventoryRequest = BlockEditNetwork.requestId();
            inventorySubmitted = System.nanoTime();
            try {
                BlockEditNetwork.saveInventory(inventoryRequest, project, position,
                        expected, replacement);
            } catch (RuntimeException invalid) {
                inventoryRequest = 0;
                KineticOverlays.toast(KineticI18n.translatable(
                        "msg.realmcontrol.structure.block_edit.invalid_items"));
            }
            // Refreshes the inspector, which disables the inventory button while a save is
            // pending.
            syncDetail();
        });
    }

    /**
     * Handles the reply only on an open markers page with a matching pending id; a reply arriving
     * after the timeout is dropped. A successful save reloads the preview with the new revision;
     * the reply's message is toasted either way.
     */
    public static void receiveInventory(BlockEditNetwork.Reply reply) {
        MarkersPage page = KineticGui.currentPage(MarkersPage.class);
        if (page == null || page.inventoryRequest == 0 || page.inventoryRequest != reply.request()) return;
        page.inventoryRequest = 0;
        if (reply.saved()) page.blockSaved(reply.revision());
        page.syncDetail();
        KineticOverlays.toast(reply.message());
    }

    /**
     * The counter is bumped before the early returns, so an older cutout job is stale even when
     * this call does nothing. This runs only in overview mode. Cutouts are applied off the client
     * thread, and the result is shown back on it only if it is still the latest request for the
     * same result.
     */
    private void showPreview() {
        int request = ++imageRequest;
        StructurePreviewClient.Result result = previewResult;
        Cutouts cut = cutouts;
        if (result == null || view == null || windowOrigin != null) return;
        if (cut == null || cut.isEmpty()) {
            show(result.snapshot());
            return;
        }
        CompletableFuture.supplyAsync(() -> CutoutSnapshots.apply(result.snapshot(), cut, false))
                .thenAccept(snapshot -> KineticClientRuntime.execute(() -> {
                    if (request == imageRequest && view != null && previewResult == result) show(snapshot);
                }));
    }

    /**
     * `first` is true after each new preview request, since `requestPreview` clears `shown`.
     */
    private void show(KineticBlockSnapshot snapshot) {
        boolean first = shown == null;
        shown = snapshot;
        view.setSnapshot(snapshot);
        refreshMarkers();
        refreshEntities();
        Row row = currentRow();
        if (first && camera == null && row != null && (windowOrigin == null || insideWindow(box(row)))) {
            // First snapshot without a remembered camera: fly to the current marker, unless it lies
            // outside the window just asked for.
            lookAt(row);
        }
    }

    /**
     * Rebuilds the view markers from rows passing the filter and outside cutouts. In window mode,
     * only markers overlapping the window are kept, shifted into local coordinates; none are kept
     * until a snapshot is shown. Markers are drawn only on coarse snapshots (scale above 1), but
     * the list is rebuilt either way.
     */
    private void refreshMarkers() {
        if (view == null) return;
        List<KineticStructureView.Marker> list = new ArrayList<>();
        for (Row row : allRows()) {
            if (!shownByFilter(row) || cutOut(row, cutouts)) continue;
            // Configured markers are highlighted; dropped entities get the danger colour.
            int color = switch (row.kind()) {
                case CONTAINER -> row.container().usesTable() ? CONFIGURED : 0;
                case SPAWNER -> row.spawner().custom() ? CONFIGURED : 0;
                // For entities, a dropped entity outranks one with edited data.
                case ENTITY -> !markers.keeps(row.entity()) ? LEFT_OUT
                        : row.entity().data != null ? CONFIGURED : 0;
            };
            if (windowOrigin == null) {
                list.add(viewMarker(row, color));
            } else if (shown != null && insideWindow(box(row))) {
                KineticStructureView.Marker marker = viewMarker(row, color);
                list.add(new KineticStructureView.Marker(marker.key(), marker.label(),
                        marker.minX() - windowOrigin.getX(), marker.minY() - windowOrigin.getY(), marker.minZ() - windowOrigin.getZ(),
                        marker.maxX() - windowOrigin.getX(), marker.maxY() - windowOrigin.getY(), marker.maxZ() - windowOrigin.getZ(), color));
            }
        }
        view.setMarkers(list);
        view.setSelection(current, selected);
        view.setMarkersShown(shown != null && shown.scale() > 1);
    }

    /**
     * The box is {minX, minY, minZ, maxX, maxY, maxZ} in project coordinates. The test is a strict
     * overlap, and needs `windowOrigin` and `shown` to be set. Example: for a window at x 16 of
     * size 32, a box spanning x 15..16 is outside, because 16 > 16 is false.
     */
    private boolean insideWindow(double[] box) {
        return box[3] > windowOrigin.getX() && box[0] < windowOrigin.getX() + shown.sizeX()
                && box[4] > windowOrigin.getY() && box[1] < windowOrigin.getY() + shown.sizeY()
                && box[5] > windowOrigin.getZ() && box[2] < windowOrigin.getZ() + shown.sizeZ();
    }

    /**
     * Tests the single block under the box's horizontal centre at its bottom y. Example: an entity
     * at x 3.5 is tested at block x 3.
     */
    static boolean cutOut(Row row, @Nullable Cutouts cutouts) {
        double[] box = box(row);
        return cutouts != null && cutouts.isCut((int) Math.floor((box[0] + box[3]) / 2),
                (int) Math.floor(box[1]), (int) Math.floor((box[2] + box[5]) / 2));
    }

    /**
     * Containers and spawners cover their unit block. Entities use the model size, with a
     * half-width of at least 0.25 and a height of at least 0.5. Example: size {0.6, 1.95} gives x
     * ± 0.3 and y up to y + 1.95.
     */
    private static double[] box(Row row) {
        return switch (row.kind()) {
            case CONTAINER -> new double[]{row.container().x, row.container().y, row.container().z,
                    row.container().x + 1.0, row.container().y + 1.0, row.container().z + 1.0};
            case SPAWNER -> new double[]{row.spawner().x, row.spawner().y, row.spawner().z,
                    row.spawner().x + 1.0, row.spawner().y + 1.0, row.spawner().z + 1.0};
            case ENTITY -> {
                Markers.EntityMark mark = row.entity();
                float[] size = EntityModels.size(mark.type);
                double half = Math.max(0.25, size[0] / 2.0);
                yield new double[]{mark.x - half, mark.y, mark.z - half,
                        mark.x + half, mark.y + Math.max(0.5, size[1]), mark.z + half};
            }
        };
    }

    /**
     * Snapshot entities have local coordinates, so the origin is added before looking up the mark
     * by id and project position. Marks with parseable edited data replace the scanned tag; all
     * other entries stay as they are.
     */
    private void refreshEntities() {
        if (view == null || shown == null) {
            return;
        }
        List<KineticBlockSnapshot.EntityEntry> entities = new ArrayList<>();
        BlockPos origin = viewOrigin();
        for (KineticBlockSnapshot.EntityEntry entry : shown.entities()) {
            CompoundTag data = entry.tag();
            Markers.EntityMark mark = markers.entity(data.getStringOr("id", ""),
                    entry.x() + origin.getX(), entry.y() + origin.getY(), entry.z() + origin.getZ());
            // 有编辑数据的实体按编辑后的 NBT 显示，其余保持快照原样。
            CompoundTag edited = mark == null || mark.data == null
                    ? null : EntityEdits.parse(mark.data);
            // The mark's type is written as the tag's id before the tag replaces the scanned one.
            if (edited != null) edited.putString("id", mark.type);
            entities.add(edited == null ? entry : new KineticBlockSnapshot.EntityEntry(
                    entry.x(), entry.y(), entry.z(), edited));
        }
        view.setEntities(entities);
    }

    /**
     * View markers are already in view coordinates, so their box centre is used directly.
     */
    private void lookAt(KineticStructureView.Marker marker) {
        view.lookAt((marker.minX() + marker.maxX()) / 2.0, (marker.minY() + marker.maxY()) / 2.0,
                (marker.minZ() + marker.maxZ()) / 2.0);
    }

    /**
     * Computes the box centre in project coordinates. A target outside the current window loads a
     * new window around it instead, and the camera stays as it is.
     */
    private void lookAt(Row row) {
        double[] box = box(row);
        double x = (box[0] + box[3]) / 2.0;
        double y = (box[1] + box[4]) / 2.0;
        double z = (box[2] + box[5]) / 2.0;
        if (view == null) return;
        if (windowOrigin == null || shown == null || insideWindow(box)) {
            BlockPos origin = viewOrigin();
            view.lookAt(x - origin.getX(), y - origin.getY(), z - origin.getZ());
        } else {
            requestWindow(ProjectPreview.windowOrigin(project,
                    new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))), null);
        }
    }

    /**
     * A click on empty space without modifiers returns to list mode. Ctrl toggles the key: current
     * follows a newly added key, or falls back to the first remaining one. A plain click replaces
     * the selection.
     */
    private void pick(@Nullable KineticStructureView.Marker marker, MouseInput input) {
        // 打字停下才写值，不能把没敲完的名字留到切换标记之后。
        flushTyping();
        if (marker == null) {
            if (!input.hasControl() && !input.hasShift()) select(null, false);
            return;
        }
        if (input.hasControl()) {
            if (!selected.remove(marker.key())) selected.add(marker.key());
            current = selected.contains(marker.key()) ? marker.key()
                    : selected.stream().findFirst().orElse(null);
        } else {
            selected.clear();
            selected.add(marker.key());
            current = marker.key();
        }
        selectionChanged();
    }

    /**
     * Replaces the selection with one key, or with none when null. With `fly` set, it also moves
     * the camera to the marker.
     */
    private void select(@Nullable String key, boolean fly) {
        flushTyping();
        selected.clear();
        current = key;
        if (key != null) {
            selected.add(key);
        }
        selectionChanged();
        Row row = currentRow();
        if (fly && row != null) {
            lookAt(row);
        }
    }

    /**
     * Updates the view highlight and the inspector, and requests scan data for a current entity.
     */
    private void selectionChanged() {
        if (view != null) {
            view.setSelection(current, selected);
        }
        syncDetail();
        Row row = currentRow();
        if (row != null && row.entity() != null) {
            requestEntity(row.entity());
        }
    }

    /**
     * Keeps rows that pass both the filter and the search, in the order of `rows`.
     */
    private void refreshList() {
        if (list == null) {
            return;
        }
        List<Row> rows = new ArrayList<>();
        for (Row row : allRows()) {
            if (shownByFilter(row) && matches(row)) {
                rows.add(row);
            }
        }
        list.setItems(rows);
    }

    private boolean shownByFilter(Row row) {
        return switch (filter) {
            case "containers" -> row.kind() == MarkerKind.CONTAINER;
            case "spawners" -> row.kind() == MarkerKind.SPAWNER;
            case "entities" -> row.kind() == MarkerKind.ENTITY;
            default -> true;
        };
    }

    /**
     * Searches the key, the title and the summary together. Example: "c:1," matches containers at
     * x 1.
     */
    private boolean matches(Row row) {
        if (search.isEmpty()) {
            return true;
        }
        String text = (row.key() + " " + rowTitle(row).getString() + " " + rowSummary(row).getString())
                .toLowerCase(Locale.ROOT);
        return text.contains(search);
    }

    /**
     * Scans freshly built rows each time, so the result always reflects the current `markers`.
     */
    @Nullable
    private Row currentRow() {
        if (current == null) {
            return null;
        }
        for (Row row : allRows()) {
            if (row.key().equals(current)) {
                return row;
            }
        }
        return null;
    }

    private List<Row> allRows() {
        return rows(markers);
    }

    /**
     * Rows come in the order containers, spawners, entities, which the list and shift-click ranges
     * follow. Each payload is the object held in `markers`, so edits through a row change the
     * working set.
     */
    static List<Row> rows(Markers markers) {
        List<Row> rows = new ArrayList<>();
        markers.containers.forEach(c -> rows.add(
                new Row(MarkerKind.CONTAINER, "c:" + c.x + "," + c.y + "," + c.z, c, null, null)));
        markers.spawners.forEach(s -> rows.add(
                new Row(MarkerKind.SPAWNER, "s:" + s.x + "," + s.y + "," + s.z, null, s, null)));
        markers.entities.forEach(e -> rows.add(
                new Row(MarkerKind.ENTITY, e.key(), null, null, e)));
        return rows;
    }

    /**
     * Builds a marker in project coordinates; `refreshMarkers` shifts it when a window is shown.
     */
    static KineticStructureView.Marker viewMarker(Row row, int color) {
        double[] box = box(row);
        return new KineticStructureView.Marker(row.key(), rowTitle(row),
                box[0], box[1], box[2], box[3], box[4], box[5], color);
    }

    /** 选中项中指定类型的行；没有时回退到同类型的当前项。 */
    private List<Row> selectedRows(MarkerKind kind) {
        List<Row> rows = allRows().stream()
                .filter(row -> row.kind() == kind && selected.contains(row.key()))
                .collect(Collectors.toList());
        Row currentRow = currentRow();
        // The fallback applies only when no selected key has this kind.
        if (rows.isEmpty() && currentRow != null && currentRow.kind() == kind) {
            rows.add(currentRow);
        }
        return rows;
    }

    /**
     * Mutates the selected container objects in place; callers then call `changed`.
     */
    private void forContainers(Consumer<Markers.Container> change) {
        for (Row row : selectedRows(MarkerKind.CONTAINER)) {
            change.accept(row.container());
        }
    }

    private void forSpawners(Consumer<Markers.Spawner> change) {
        for (Row row : selectedRows(MarkerKind.SPAWNER)) {
            change.accept(row.spawner());
        }
    }

    /**
     * Used by the spawner editor to get its targets.
     */
    List<Markers.Spawner> selectedSpawners() {
        return selectedRows(MarkerKind.SPAWNER).stream().map(Row::spawner).collect(Collectors.toList());
    }

    @Nullable
    private Markers.Container currentContainer() {
        Row row = currentRow();
        return row != null && row.kind() == MarkerKind.CONTAINER ? row.container() : null;
    }

    /** 把战利品表设给选中的容器，可掠夺的容器切到表模式。 */
    void useTable(String table) {
        forContainers(container -> {
            container.table = table;
            if (container.lootable) {
                container.mode = "table";
            }
        });
        changed();
    }

    /** 把新建的表在本地记为已存在；编辑时只刷新详情，否则设给选中的容器。 */
    void acceptTable(String id, boolean weighted, boolean editing) {
        // The locally built state has an empty missing list, so `tableColor` shows the table as
        // fine until the server reports otherwise.
        JsonObject state = new JsonObject();
        state.addProperty("exists", true);
        state.addProperty("weighted_editable", weighted);
        state.add("missing", new JsonArray());
        tables.add(id, state);
        if (editing) {
            syncDetail();
        } else {
            useTable(id);
        }
    }

    /** 任何值变更：标脏、重画标记、把当前项数据写进编辑控件。 */
    void changed() {
        dirty = true;
        refreshMarkers();
        syncDetail();
    }

    /**
     * Edited data wins over the scanned data; null means the scan for this key has not arrived
     * yet.
     */
    @Nullable
    private String shownData(Markers.EntityMark mark) {
        return mark.data != null ? mark.data : scannedData.get(mark.key());
    }

    /**
     * Sends at most one request per key. The reply goes to `entityDataArrived`, which clears the
     * pending mark and caches the scan. The request carries the current edited data, or "" when
     * there is none.
     */
    private void requestEntity(Markers.EntityMark mark) {
        if (scannedData.containsKey(mark.key()) || inFlight.contains(mark.key())) {
            return;
        }
        inFlight.add(mark.key());
        StructureEditorNetwork.editEntity(project.id, mark.key(),
                mark.data == null ? "" : mark.data, null, "");
    }

    // 按标记键缓存服务器回传的扫描数据。
    private final Map<String, String> scannedData = new HashMap<>();
    /**
     * Keys with an entity request awaiting a reply. New deltas for these keys are queued instead
     * of sent.
     */
    private final Set<String> inFlight = new LinkedHashSet<>();
    /** 同一实体的编辑串行：回执没到时新改动先排队，回执到了再发。 */
    private final Map<String, JsonObject> queued = new HashMap<>();
    /**
     * Renders the inspector model, either from a built entity or from the type alone.
     */
    private final KineticEntityPreview modelPreview = KineticEntityPreview.create();
    /**
     * Model cache, rebuilt by `model` whenever the key or the shown data changes.
     */
    @Nullable private Entity model;
    @Nullable private String modelFor;
    // 名字/生命值输入尚未提交。
    private boolean nameTyped;
    private boolean healthTyped;
    /**
     * `System.nanoTime` of the last keystroke in the name or health field.
     */
    private long typedAt;

    /** 把字段增量发给当前实体；选中多个实体时不做改动。 */
    private void applyFields(JsonObject fields) {
        Row row = currentRow();
        if (row == null || row.entity() == null || selectedRows(MarkerKind.ENTITY).size() > 1) return;
        Markers.EntityMark mark = row.entity();
        String data = shownData(mark);
        if (data == null) {
            return; // 扫描结果未到。
        }
        if (nameTyped && nameField != null) {
            fields.addProperty("name", nameField.textValue());
        }
        Double health = healthField == null ? null : healthField.getDoubleValue();
        if (healthTyped && health != null) {
            fields.addProperty("health", health);
        }
        nameTyped = false;
        healthTyped = false;
        // A flush with a cleared health field, for example, ends here with nothing to send.
        if (fields.size() == 0) return;
        if (inFlight.contains(mark.key())) {
            // 已有编辑在路上：把本次增量并入队列（同名相覆盖），回执到达时再发。
            JsonObject waiting = queued.computeIfAbsent(mark.key(), key -> new JsonObject());
            fields.entrySet().forEach(entry -> waiting.add(entry.getKey(), entry.getValue()));
            return;
        }
        inFlight.add(mark.key());
        // The edit is unsaved from the moment it is sent, so leaving before the reply still asks.
        dirty = true;
        StructureEditorNetwork.editEntity(project.id, mark.key(), data, fields, "");
    }

    /** 把未停下的打字立刻提交——切换标记、移开焦点、保存之前。 */
    private void flushTyping() {
        // Sends an empty delta, which `applyFields` fills with the pending name and health.
        if (nameTyped || healthTyped) {
            applyFields(new JsonObject());
        }
    }

    /**
     * Opens the full NBT of the shown data. The result goes as a whole replacement in the last
     * argument, with empty base data and no fields; the key is marked pending so later deltas
     * queue behind it.
     */
    private void editData() {
        Row row = currentRow();
        if (row == null || row.entity() == null) {
            return;
        }
        Markers.EntityMark mark = row.entity();
        String data = shownData(mark);
        if (data == null) {
            return;
        }
        flushTyping();
        KineticSelectors.openNbtEditor(data, value -> EntityEdits.parse(value) == null
                ? KineticI18n.translatable("msg.realmcontrol.structure.entity.invalid").getString() : null,
                value -> {
                    inFlight.add(mark.key());
                    StructureEditorNetwork.editEntity(project.id, mark.key(), "", null, value);
                });
    }

    /**
     * Only for a single current entity with edited data. The mark reverts locally to its scan, and
     * the view redraws it.
     */
    private void revertData() {
        Row row = currentRow();
        if (row == null || row.entity() == null || row.entity().data == null) {
            return;
        }
        row.entity().data = null; // 回到扫描默认值：条目从记录里抹掉
        changed();
        refreshEntities();
    }

    @Override
    public void entityDataArrived(String projectId, JsonObject answer) {
        if (!projectId.equals(project.id)) {
            return;
        }
        String key = answer.get("key").getAsString();
        inFlight.remove(key);
        if (answer.has("scanned")) {
            scannedData.put(key, answer.get("scanned").getAsString());
        }
        Markers.EntityMark mark = markers.entityByKey(key);
        if (mark != null && answer.has("data")
                && answer.has("changed") && answer.get("changed").getAsBoolean()) {
            String data = answer.get("data").getAsString();
            mark.data = data.equals(scannedData.get(key)) ? null : data; // 落回扫描默认值就抹掉记录
            dirty = true;
            refreshMarkers();
            refreshEntities();
        }
        JsonObject waiting = queued.remove(key);
        // A queued delta is dropped when the mark no longer exists or no base data is available.
        if (waiting != null && mark != null && shownData(mark) != null) {
            // 回执到了：基于刚收到的最新 data 基底把排队的增量发出去。
            inFlight.add(key);
            StructureEditorNetwork.editEntity(project.id, key, shownData(mark), waiting, "");
        }
        if (key.equals(current)) syncDetail();
    }

    /** 按“标记键+当前数据”缓存预览用的实体。 */
    @Nullable
    private Entity model(Markers.EntityMark mark) {
        String data = shownData(mark);
        if (data == null) {
            return null;
        }
        String id = mark.key() + "#" + data;
        if (!id.equals(modelFor)) {
            modelFor = id;
            CompoundTag tag = EntityEdits.parse(data);
            model = tag == null ? null : EntityModels.load(mark.type, tag);
        }
        return model;
    }

    /**
     * Shows the controls of the current kind and writes the marker's values into them. `syncing`
     * silences the listeners meanwhile; the finally block resets it even if a write throws. Does
     * nothing before `build` has created the list.
     */
    private void syncDetail() {
        if (list == null) {
            return;
        }
        Row row = currentRow();
        MarkerKind kind = row == null ? null : row.kind();
        syncing = true;
        try {
            // In list mode the list, filter and search show; in detail mode the list button
            // replaces them.
            list.setControlVisible(kind == null);
            filterBox.setControlVisible(kind == null);
            searchField.setControlVisible(kind == null);
            listButton.setControlVisible(kind != null);

            for (KineticControl control : List.of(containerMode, tableField, pickButton, newTableButton,
                    editTableButton, inventoryButton)) {
                control.setControlVisible(kind == MarkerKind.CONTAINER);
            }
            for (KineticButton control : List.of(spawnerMode, spawnerButton)) {
                control.setControlVisible(kind == MarkerKind.SPAWNER);
            }
            for (KineticControl control : List.of(keepToggle, nameField, healthField, aiToggle,
                    stayToggle, dataButton, revertButton)) {
                control.setControlVisible(kind == MarkerKind.ENTITY);
            }

            if (kind == MarkerKind.CONTAINER) {
                Markers.Container container = row.container();
                Markers.Container before = saved.container(container.x, container.y, container.z);
                // Non-lootable containers show "keep" with the dropdown disabled.
                containerMode.setSelectedValue(container.lootable ? container.mode : "keep");
                containerMode.setEnabled(container.lootable);
                // The text is replaced only if it differs after trimming and ignoring case.
                // Example: typed " Foo:bar " against a stored "foo:bar" is left as the user wrote
                // it.
                if (!tableField.textValue().trim().equalsIgnoreCase(container.table)) {
                    tableField.setTextValue(container.table);
                }
                // The default text comes from the saved baseline, so it shows the table before
                // unsaved edits.
                tableField.setDefaultText(before == null ? "" : before.table);
                boolean table = container.lootable;
                tableField.setTextEditable(table);
                pickButton.setEnabled(table);
                newTableButton.setEnabled(table);
                // Editing needs a valid table id; creating or picking needs only a lootable
                // container.
                editTableButton.setEnabled(table && StructureProject.validId(container.table));
                inventoryButton.setEnabled(inventoryRequest == 0 && "keep".equals(container.mode)
                        && selectedRows(MarkerKind.CONTAINER).size() == 1);
            } else if (kind == MarkerKind.SPAWNER) {
                spawnerMode.setSelectedValue(row.spawner().mode);
                spawnerButton.setEnabled(true);
            } else if (kind == MarkerKind.ENTITY) {
                Markers.EntityMark mark = row.entity();
                keepToggle.setValue(markers.keeps(mark));
                // Uses "<= 1" because `selectedRows` falls back to the current row when nothing
                // else is selected.
                boolean single = selectedRows(MarkerKind.ENTITY).size() <= 1;
                Entity entity = single ? model(mark) : null;
                boolean living = entity instanceof LivingEntity;
                boolean mob = entity instanceof Mob;
                // 正在打字的控件不被回包盖掉原文——焦点在它上面时一律不写。
                if (!nameTyped && !nameField.controlFocused()) {
                    Component name = entity == null ? null : entity.getCustomName();
                    nameField.setTextValue(name == null ? "" : name.getString());
                    nameField.setDefaultText(nameField.textValue());
                }
                if (!healthTyped && !healthField.controlFocused()) {
                    // Shows the maximum health via `trim`; non-living entities get an empty field.
                    healthField.setTextValue(living ? trim(((LivingEntity) entity).getMaxHealth()) : "");
                    healthField.setDefaultText(healthField.textValue());
                }
                // Entities that are not mobs show AI on and persistence off, with both toggles
                // disabled below.
                aiToggle.setValue(!mob || !((Mob) entity).isNoAi());
                stayToggle.setValue(mob && ((Mob) entity).isPersistenceRequired());
                nameField.setEnabled(entity != null);
                healthField.setEnabled(living);
                aiToggle.setEnabled(mob);
                stayToggle.setEnabled(mob);
                // In batch mode no entity is built, so the data button stays disabled; a single
                // entity whose data fails to build still gets the editor when data exists.
                dataButton.setEnabled(entity != null || single && shownData(mark) != null);
                revertButton.setEnabled(single && mark.data != null);
            }
        } finally {
            syncing = false;
        }
    }

    /**
     * Whole values print without decimals: 20.0 → "20", while 20.5 stays "20.5".
     */
    private static String trim(float value) {
        return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
    }

    /**
     * Needs a valid table id. Tables marked as not weight-editable go to the optional mod's editor
     * through reflection when it is loaded, and a failed lookup shows a toast. All other tables
     * open the built-in editor in editing mode.
     */
    private void editTable() {
        Markers.Container container = currentContainer();
        if (container == null || !StructureProject.validId(container.table)) {
            return;
        }
        JsonObject state = tables.getAsJsonObject(container.table);
        // 表不能用内置页按权重编辑且装了 ContentStudio 时，交给它的编辑器打开。
        if (state != null && state.has("weighted_editable")
                && !state.get("weighted_editable").getAsBoolean()
                && KineticPlatform.isModLoaded(CONTENTSTUDIO)) {
            try {
                Class.forName("dev.dorbetro.contentstudio.loot.client.LootClientHandler")
                        .getMethod("requestOpenTable", String.class).invoke(null, container.table);
            } catch (ReflectiveOperationException | LinkageError missing) {
                KineticOverlays.toast(KineticI18n.translatable(
                        "gui.realmcontrol.structure.markers.table.edit.missing"));
            }
            return;
        }
        openChild(new NewLootTablePage(this, container, true));
    }

    /**
     * Pending typing is flushed first, so its delta is sent before the markers are saved. The
     * baseline then becomes a copy of the saved set.
     */
    private void save() {
        flushTyping();
        StructureEditorNetwork.saveMarkers(project.id, markers);
        saved = markers.copy();
        dirty = false;
        syncDetail();
    }

    @Override
    protected boolean onKeyPress(KeyInput input) {
        // 没有聚焦控件时方向键平移视图。
        if (focusedControl() == null && view != null && view.panWithArrow(input)) {
            return true;
        }
        // Esc 从详情回到列表模式。
        if (input.isEscape() && current != null) {
            flushTyping();
            clearFocus();
            select(null, false);
            return true;
        }
        return false;
    }

    @Override
    protected void onTick() {
        if (System.nanoTime() - typedAt > TYPING_NANOS && (nameTyped || healthTyped)) {
            flushTyping();
        }
        if (inventoryRequest != 0 && System.nanoTime() - inventorySubmitted
                > 30_000_000_000L) {
            inventoryRequest = 0;
            syncDetail();
            KineticOverlays.toast(KineticI18n.translatable("gui.realmcontrol.structure.block_edit.timeout"));
        }
    }

    @Override
    protected boolean onCloseRequested() {
        flushTyping();
        if (!dirty) return false;
        openDialog(KineticI18n.translatable("gui.realmcontrol.structure.cutouts.unsaved.title"),
                KineticI18n.translatable("gui.realmcontrol.structure.markers.unsaved.message"),
                KineticI18n.translatable("gui.realmcontrol.structure.cutouts.unsaved.discard"),
                KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                () -> {
                    dirty = false;
                    navigateBack();
                },
                () -> {
                });
        return true;
    }

    @Override
    protected void onRemoved() {
        rememberView();
        previewRequest++;
        imageRequest++;
        if (previewListener != null) StructurePreviewClient.cancel(previewListener);
        // 释放视图占用的资源。
        if (view != null) view.release();
        view = null;
        super.onRemoved();
    }

    /**
     * Skipped while no snapshot is shown, so a loading view does not overwrite the camera. The
     * overview's camera is also kept separately.
     */
    private void rememberCamera() {
        if (view == null || view.snapshot() == null) return;
        camera = view.cameraState();
        if ((ProjectPreview.PREFIX + project.id).equals(previewKey)) overviewCamera = camera;
    }

    /**
     * Does nothing before the first `build`. Selection is stored as an immutable copy of the set.
     */
    private void rememberView() {
        if (view == null) {
            return;
        }
        rememberCamera();
        listScroll = list.scrollOffset();
        lastView = new MarkerView(project.id, filter, search, listScroll, current,
                List.copyOf(selected), windowOrigin, camera, overviewCamera);
    }

    @Override
    public void detailArrived(StructureProject arrived, Cutouts arrivedCutouts) {
        if (!arrived.id.equals(project.id)) return;
        cutouts = arrivedCutouts;
        showPreview();
    }

    @Override
    public void markersArrived(StructureProject arrived, Markers arrivedMarkers,
                               JsonObject arrivedTables, String focus) {
        if (!arrived.id.equals(project.id)) return;
        tables = arrivedTables;
        saved = arrivedMarkers.copy();
        if (!dirty) {
            markers = arrivedMarkers.copy();
            refreshList();
            refreshMarkers();
            refreshEntities();
        }
        syncDetail();
    }

    @Override
    public void lootTablesArrived(List<String> ids) {
        // 表的已知状态可能变化，刷新详情。
        syncDetail();
    }

    /**
     * Falls back to the raw id when it does not parse or names no registered block.
     */
    static Component blockName(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location == null) {
            return Component.literal(id);
        }
        return BuiltInRegistries.BLOCK.getOptional(location)
                .map(block -> block.getName())
                .orElse(Component.literal(id));
    }

    /**
     * Falls back to the raw id for unknown entity types.
     */
    static Component entityName(String id) {
        return EntityType.byString(id)
                .map(EntityType::getDescription)
                .orElse(Component.literal(id));
    }

    /**
     * One decimal with `Locale.ROOT`, so a dot is always the separator: 3.25 → "3.3".
     */
    private static String position(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * All kinds use the same translation key. Blocks show integer coordinates. Entities show the
     * type name, plus the custom name when set, and one-decimal coordinates.
     */
    static Component rowTitle(Row row) {
        return switch (row.kind()) {
            case CONTAINER -> KineticI18n.translatable("gui.realmcontrol.structure.markers.row.at",
                    blockName(row.container().block), row.container().x, row.container().y, row.container().z);
            case SPAWNER -> KineticI18n.translatable("gui.realmcontrol.structure.markers.row.at",
                    blockName(row.spawner().block), row.spawner().x, row.spawner().y, row.spawner().z);
            case ENTITY -> {
                Markers.EntityMark mark = row.entity();
                Component name = mark.name.isEmpty() ? entityName(mark.type)
                        : entityName(mark.type).copy().append(Component.literal(" " + mark.name));
                yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.at",
                        name, position(mark.x), position(mark.y), position(mark.z));
            }
        };
    }

    /**
     * Summary line under the title; it is also part of the text that search matches against.
     */
    private Component rowSummary(Row row) {
        return switch (row.kind()) {
            case CONTAINER -> {
                Markers.Container container = row.container();
                if (!container.lootable) {
                    yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.not_lootable",
                            container.items);
                }
                if (container.usesTable()) {
                    yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.table",
                            container.table);
                }
                yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.items", container.items);
            }
            case SPAWNER -> {
                Markers.Spawner spawner = row.spawner();
                if (!spawner.custom()) {
                    yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.spawner_keep",
                            entityName(spawner.entity));
                }
                yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.spawner_custom", mobsText(spawner));
            }
            case ENTITY -> {
                Markers.EntityMark mark = row.entity();
                // Dropped outranks edited, matching the marker colours.
                String state = !markers.keeps(mark) ? "dropped" : mark.data != null ? "edited" : "kept";
                yield KineticI18n.translatable("gui.realmcontrol.structure.markers.row.entity_" + state);
            }
        };
    }

    /**
     * Example: "Zombie ×3、Skeleton ×1", using the same "、" separator as the page's Chinese text.
     */
    static String mobsText(Markers.Spawner spawner) {
        return spawner.mobs.stream()
                .map(mob -> entityName(mob.id()).getString() + " ×" + mob.weight())
                .collect(Collectors.joining("、"));
    }

    /**
     * Red for an unknown table, orange when the server lists missing entries, grey otherwise. A
     * server state decides existence when present; otherwise the client's table list does, and no
     * list counts as unknown.
     */
    private int tableColor(String table) {
        JsonObject state = tables.has(table) ? tables.getAsJsonObject(table) : null;
        // 优先用服务器回报的表状态，否则查客户端已知的战利品表列表。
        boolean known = state != null ? state.get("exists").getAsBoolean()
                : EditorClient.lootTables() != null && EditorClient.lootTables().contains(table);
        if (!known) return 0xFFFF5555;
        return state != null && !state.getAsJsonArray("missing").isEmpty() ? 0xFFFFAA00 : 0xFFCCCCCC;
    }

    /**
     * Draws the page frame; in list mode it also draws a backing surface behind the list area.
     */
    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, TOP - 4, width() - 8);
        // 列表模式下给列表区域铺底板。
        if (currentRow() == null) {
            KineticTheme.surface(g, inspectorX(), TOP + 24, INSPECTOR_W, height() - TOP - 24 - 4,
                    KineticTheme.Surface.PANEL_ALT);
        }
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        // Title width is twice the smaller room on either side of the centre. Example: width 640
        // in overview mode → min(320 - 48, 640 - 56 - 320) = 264, so 528 pixels; in a window the
        // overview button takes space, giving min(176, 264) → 352.
        int titleRoom = Math.max(1, 2 * Math.min(width() / 2 - (windowOrigin == null ? 48 : 144),
                width() - 4 - 48 - 4 - width() / 2));
        g.scrollingTextCentered(KineticI18n.translatable("gui.realmcontrol.structure.page_title",
                project.name, KineticI18n.translatable("gui.realmcontrol.structure.markers.title")),
                width() / 2, 8, titleRoom, 0xFFFFAA00, false);

        Row row = currentRow();
        if (row == null) {
            return;
        }
        int x = inspectorX();
        int w = INSPECTOR_W;
        // With several markers of this kind selected, the heading shows the batch count.
        int count = selectedRows(row.kind()).size();
        Component heading = count > 1
                ? KineticI18n.translatable("gui.realmcontrol.structure.markers.batch", count, rowTitle(row))
                : rowTitle(row);
        g.scrollingText(heading, x + 44, TOP + 6, w - 44, 0xFFFFFFFF, false);
        int labelY = TOP + 24 + 6;

        switch (row.kind()) {
            case CONTAINER -> {
                Markers.Container container = row.container();
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.container.content"),
                        x, labelY, LABEL_W, 0xFFFFFFFF, false);
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.table"),
                        x, labelY + ROW_STEP, LABEL_W, 0xFFFFFFFF, false);
                // Starts below four control rows, at the same height as `slotsY`.
                int y = TOP + 24 + ROW_STEP * 4 + 2;
                List<Component> lines = new ArrayList<>();
                List<Integer> colors = new ArrayList<>();
                if (!container.lootable) {
                    lines.add(KineticI18n.translatable("gui.realmcontrol.structure.markers.container.not_lootable"));
                    colors.add(0xFFFFAA00);
                } else if (container.usesTable()) {
                    int color = tableColor(container.table);
                    JsonObject state = tables.has(container.table) ? tables.getAsJsonObject(container.table) : null;
                    // The red color from `tableColor` marks an unknown table.
                    if (color == 0xFFFF5555) {
                        lines.add(KineticI18n.translatable(
                                "gui.realmcontrol.structure.markers.table.unknown", container.table));
                    } else if (state != null && !state.getAsJsonArray("missing").isEmpty()) {
                        List<String> missing = new ArrayList<>();
                        state.getAsJsonArray("missing").forEach(element -> missing.add(element.getAsString()));
                        lines.add(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.missing",
                                missing.size(), String.join("、", missing)));
                    } else {
                        lines.add(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.ok"));
                    }
                    colors.add(color);
                }
                lines.add(KineticI18n.translatable("gui.realmcontrol.structure.markers.container.scanned",
                        container.items));
                colors.add(0xFFCCCCCC);
                for (int i = 0; i < lines.size(); i++) {
                    g.scrollingText(lines.get(i), x, y, w, colors.get(i), false);
                    y += 12;
                }
                g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.markers.container.help"),
                        x, y + 6, w, 0xFF9AA4B2);
            }
            case SPAWNER -> {
                Markers.Spawner spawner = row.spawner();
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.setting"),
                        x, labelY, LABEL_W, 0xFFFFFFFF, false);
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.mobs"),
                        x, labelY + ROW_STEP, LABEL_W, 0xFFFFFFFF, false);
                // Starts below two control rows, since spawners use only a mode and an edit
                // button.
                int y = TOP + 24 + ROW_STEP * 2 + 2;
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.scanned",
                        entityName(spawner.entity)), x, y, w, 0xFFCCCCCC, false);
                y += 12;
                if (spawner.custom()) {
                    g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.will_spawn",
                            mobsText(spawner)), x, y, w, 0xFFFFFFFF, false);
                    y += 12;
                    g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.timing",
                            spawner.minDelay, spawner.maxDelay, spawner.count, spawner.maxNearby,
                            spawner.playerRange, spawner.spawnRange), x, y, w, 0xFFCCCCCC, false);
                    y += 12;
                } else if ("custom".equals(spawner.mode)) {
                    g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.no_mobs"),
                            x, y, w, 0xFFFFAA00, false);
                    y += 12;
                }
                g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.markers.spawner.help"),
                        x, y + 6, w, 0xFF9AA4B2);
            }
            case ENTITY -> renderEntity(g, row.entity(), mx, my);
        }
    }

    /**
     * Draws the model box, the equipment slots, a state line and help text. In batch mode no
     * entity is built, so the preview is drawn from the type and the slots stay empty.
     */
    private void renderEntity(KineticGraphics g, Markers.EntityMark mark, int mx, int my) {
        int x = inspectorX();
        int w = INSPECTOR_W;
        int y = TOP + 24;
        boolean single = selectedRows(MarkerKind.ENTITY).size() <= 1;
        Entity entity = single ? model(mark) : null;

        KineticTheme.itemSlot(g, x, y, MODEL_W, MODEL_H, 4, false, false, false);
        if (entity != null) {
            modelPreview.render(g, entity, "structure_entity", x + 1, y + 1, MODEL_W - 2, MODEL_H - 2,
                    KineticTheme.hovering(mx, my, x, y, MODEL_W, MODEL_H));
        } else {
            // 批量或没有模型时按实体类型画预览。
            modelPreview.render(g, mark.type, "structure_entity",
                    x + 1, y + 1, MODEL_W - 2, MODEL_H - 2, false);
        }

        int slotsY = slotsY();
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.equipment"),
                x, slotsY + 5, LABEL_W, 0xFFFFFFFF, false);
        LivingEntity living = entity instanceof LivingEntity livingEntity ? livingEntity : null;
        // Slots are drawn for every equipment slot; items and hover appear only for living
        // entities.
        for (int i = 0; i < EntityEdits.SLOTS.size(); i++) {
            int sx = slotX(i);
            boolean hovered = living != null && KineticTheme.hovering(mx, my, sx, slotsY, SLOT, SLOT);
            KineticTheme.itemSlot(g, sx, slotsY, SLOT, hovered);
            if (living == null) continue;
            ItemStack stack = living.getItemBySlot(EntityEdits.SLOTS.get(i));
            if (!stack.isEmpty()) KineticTheme.item(g, stack, sx, slotsY, SLOT, 1F, false);
        }

        // The state line sits one row below the data and revert buttons.
        int lineY = slotsY + SLOT + 4 + ROW_STEP;
        Component state;
        int color;
        if (!single) {
            state = KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.batch_only");
            color = 0xFFFFAA00;
        } else if (shownData(mark) == null) {
            // 扫描数据尚未到达。
            state = KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.loading");
            color = 0xFFCCCCCC;
        } else if (entity == null) {
            // 数据无法构建出实体。
            state = KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.unavailable");
            color = 0xFFFFAA00;
        } else {
            state = KineticI18n.translatable(mark.data != null
                    ? "gui.realmcontrol.structure.markers.entity.edited"
                    : "gui.realmcontrol.structure.markers.entity.as_scanned");
            color = mark.data != null ? 0xFF55AAFF : 0xFFCCCCCC;
        }
        g.scrollingText(state, x, lineY, w, color, false);
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.help"),
                x, lineY + 14, w, 0xFF9AA4B2);
    }

    @Override
    protected void renderTooltips(int mouseX, int mouseY) {
        Row row = currentRow();
        if (row == null || row.entity() == null || selectedRows(MarkerKind.ENTITY).size() > 1) return;
        int slotsY = slotsY();
        for (int i = 0; i < EntityEdits.SLOTS.size(); i++) {
            if (!KineticTheme.hovering(mouseX, mouseY, slotX(i), slotsY, SLOT, SLOT)) continue;
            Entity entity = model(row.entity());
            // 非生物实体没有装备，只显示槽位说明。
            ItemStack stack = entity instanceof LivingEntity living
                    ? living.getItemBySlot(EntityEdits.SLOTS.get(i)) : ItemStack.EMPTY;
            List<Component> hints = List.of(
                    KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.slot."
                            + EntityEdits.SLOTS.get(i).getName()),
                    KineticI18n.translatable("gui.realmcontrol.structure.markers.entity.slot.hint"));
            if (stack.isEmpty()) showTooltip(hints); else showItemTooltip(stack, hints);
            tooltipAnchor(slotX(i), slotsY, SLOT, SLOT);
            return;
        }
    }

    @Override
    protected boolean onMouseClick(MouseInput input) {
        Row row = currentRow();
        if (row == null || row.entity() == null || selectedRows(MarkerKind.ENTITY).size() > 1) {
            return false;
        }
        // 只有生物实体能编辑装备。
        if (!(model(row.entity()) instanceof LivingEntity)) return false;
        int slotsY = slotsY();
        for (int i = 0; i < EntityEdits.SLOTS.size(); i++) {
            if (!input.inside(slotX(i), slotsY, SLOT, SLOT)) continue;
            EquipmentSlot slot = EntityEdits.SLOTS.get(i);
            if (input.isRight()) {
                applyEquipment(slot, "");
                return true;
            }
            if (input.isLeft()) {
                KineticSelectors.openItemSelector(selection -> {
                    if (selection.isItem()) {
                        applyEquipment(slot, KineticItemText.format(selection.stack()));
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Builds {"equipment": {slotName: item}}, where an empty item clears the slot, and sends it
     * through `applyFields`.
     */
    private void applyEquipment(EquipmentSlot slot, String item) {
        JsonObject equipment = new JsonObject();
        equipment.addProperty(slot.getName(), item);
        JsonObject fields = new JsonObject();
        fields.add("equipment", equipment);
        applyFields(fields);
    }

    /**
     * List of marker rows for the current filter and search. It reads the page's selection fields
     * for highlighting and updates them on click.
     */
    private final class RowList extends KineticRowList<Row> {
        RowList(int x, int y, int width, int height) {
            super(x, y, width, height, ROW_HEIGHT);
        }

        @Override
        protected void renderRowBackground(KineticGraphics g, int index, int x, int y, int width, int height, boolean hovered, boolean selectedRow) {
            // 行底色在 renderRow 中绘制。
        }

        @Override
        protected void renderRow(KineticGraphics g, Row row, int index, int x, int y, int rowW, int rowH, boolean hovered, boolean selectedRow) {
            // The drawn row is inset 2 pixels on the left and 12 pixels narrower than the list
            // control.
            int left = controlX() + 2;
            int w = controlWidth() - 12;
            int h = ROW_HEIGHT - ROW_GAP;
            KineticTheme.surface(g, left, y, w, h,
                    index % 2 == 0 ? KineticTheme.Surface.PANEL : KineticTheme.Surface.PANEL_ALT);
            boolean isCurrent = row.key().equals(current);
            boolean isSelected = selected.contains(row.key());
            // 多选中的非当前行加浅色底。
            if (isSelected && !isCurrent) g.fill(left, y, left + w, y + h, 0x3055DD55);
            if (isCurrent) {
                KineticTheme.stateOutline(g, left, y, w, h, true, false, false);
            } else if (hovered) {
                KineticTheme.stateOutline(g, left, y, w, h, false, true, false);
            } else {
                KineticTheme.indicatorOutline(g, left, y, w, h, KineticTheme.Indicator.MUTED);
            }
            int textX = left + 6;
            int maxW = w - 12;
            int lineH = g.lineHeight();
            // Centres two text lines with a 1-pixel gap. Example: lineH 9 and h 32 give an offset
            // of (32 - 19) / 2 = 6.
            int firstY = y + (h - (lineH * 2 + 1)) / 2;
            g.scrollingText(rowTitle(row), textX, firstY, maxW, 0xFFFFFFFF, false);
            int color = 0xFFCCCCCC;
            if (row.kind() == MarkerKind.CONTAINER && row.container().usesTable()) {
                color = tableColor(row.container().table);
            }
            if (row.kind() == MarkerKind.SPAWNER && "custom".equals(row.spawner().mode) && row.spawner().mobs.isEmpty()) {
                color = 0xFFFFAA00;
            }
            if (row.kind() == MarkerKind.ENTITY && !markers.keeps(row.entity())) {
                color = 0xFFFF7777;
            }
            g.scrollingText(rowSummary(row), textX, firstY + lineH + 1, maxW, color, false);
        }

        @Override
        protected boolean onRowClick(Row row, int index, MouseInput input) {
            if (!input.isLeft()) {
                return false;
            }
            flushTyping();
            if (input.hasControl()) {
                if (!selected.remove(row.key())) selected.add(row.key());
                current = row.key();
                selectionChanged();
            } else if (input.hasShift() && !selected.isEmpty()) {
                List<Row> rows = items();
                String anchor = selected.iterator().next();
                int from = -1;
                int to = -1;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).key().equals(anchor)) from = i;
                    if (rows.get(i).key().equals(row.key())) to = i;
                }
                if (from >= 0 && to >= 0) {
                    for (int i = Math.min(from, to); i <= Math.max(from, to); i++) selected.add(rows.get(i).key());
                }
                current = row.key();
                selectionChanged();
            } else {
                select(row.key(), true);
            }
            return true;
        }

        @Override
        protected Component emptyText() {
            return KineticI18n.translatable("gui.realmcontrol.structure.markers.empty");
        }
    }
}
