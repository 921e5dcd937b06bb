/*
 * Builds the structure editor home page: a filterable project list on the left, a structure
 * preview with a stats strip on the right, and two rows of action buttons. The selection is
 * tracked by project id. select() resets the preview and sends the preview, detail and marker
 * requests, and the EditorClient.Listener callbacks feed the answers back through showPreview and
 * showMarkers. Button states are recomputed from the selected entry's scan and task state on every
 * tick and on every progress change. The selected id, search text, list scroll and camera are kept
 * in a static DraftView between page instances and cleared on logout.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticTexture;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.ControllerClient;
import dev.dorbetro.realmcontrol.structure.client.CutoutSnapshots;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.client.PlacementProjection;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructureThumbnailClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * 结构编辑器首页：左侧项目列表（整行点击即选中，双击打开设置），右侧大预览 + 底部数据带。
 * 顶行是全局动作，第二行是针对当前选中项目的上下文按钮（无选中项时全灰）。
 */
public final class StructureEditorPage extends KineticPage implements EditorClient.Listener {
    /**
     * Row pitch of the project list. Each card is drawn ROW_HEIGHT - ROW_GAP = 32 pixels tall,
     * which leaves a 2-pixel gap between cards.
     */
    static final int ROW_HEIGHT = 34;
    static final int ROW_GAP = 2;
    private static final int LIST_X = 4;
    /**
     * The list panel and the preview both start at this y, below the button rows at y 4 and y 28.
     */
    private static final int LIST_Y = 46;
    private static final int LIST_W = 300;
    /**
     * The preview column starts 4 pixels right of the list: 4 + 300 + 4 = 308. The context
     * buttons, stat tiles and guide are laid out from this x.
     */
    private static final int PREVIEW_X = LIST_X + LIST_W + 4;
    private static final int THUMBNAIL = 28;
    /**
     * STAT_H and INFO_H, plus a 4-pixel margin, reserve the bottom 40 pixels of the page; see
     * statsY.
     */
    static final int STAT_H = 24;
    private static final int INFO_H = 12;
    /**
     * Parallel to STAT_W: entry i is the translation suffix of tile i and STAT_W[i] is its width.
     * stats() builds its values array in the same order, so the three must change together.
     */
    private static final String[] STAT_KEYS = { "size", "blocks", "containers", "entities", "cutouts" };
    private static final int[] STAT_W = { 80, 62, 66, 56, 56 };
    /**
     * Parallel to EDIT_W. Each key is both the translation suffix and the string that action()
     * switches on, so renaming a key means changing its case as well.
     */
    private static final String[] EDIT_KEYS = { "settings", "cutouts", "markers", "generation" };
    private static final int[] EDIT_W = { 48, 48, 48, 56 };
    private static final int TEST_W = 56;
    private static final int PUBLISH_W = 48;
    private static final int NEW_W = 72;
    private static final int DELETE_W = 48;
    private static final int RESCAN_W = 56;
    /**
     * PUBLISH_COLOR and DELETE_COLOR are plain RGB values applied through style withColor in
     * tinted. TASK_COLOR and the literal colours passed to the graphics calls carry an alpha byte.
     */
    private static final int PUBLISH_COLOR = 0x55FF55;
    private static final int DELETE_COLOR = 0xFF5555;
    private static final int ID_COLOR = 0x9AA4B2;
    private static final int TASK_COLOR = 0xFF55AAFF;
    /**
     * guide draws GUIDE_STEPS rows spaced GUIDE_STEP_H pixels apart, and its done array must have
     * this many entries.
     */
    private static final int GUIDE_STEPS = 3;
    private static final int GUIDE_STEP_H = 40;
    /**
     * Prepended to the project id to form the key for preview requests and thumbnail lookups
     * alike, so a row's thumbnail and the big preview refer to the same picture id.
     */
    static final String PREVIEW_PREFIX = "project:";

    /**
     * Never null: the text change handler maps a null value to an empty string, and trimming
     * happens only when filtering.
     */
    private String search = "";
    /**
     * 按 id 记住——刷新列表后服务端条目是新实例，按对象会丢选中。
     */
    @Nullable private String selectedId;
    private ProjectList list;
    /**
     * Assigned in build and set back to null in onRemoved. Preview and network callbacks can
     * arrive after the page is gone, so every use checks for null.
     */
    private KineticStructureView preview;
    /**
     * Created anew on each build. It is the handle passed to StructurePreviewClient.request and
     * cancel, and it writes into previewResult and the preview widget.
     */
    private StructurePreviewClient.Listener previewListener;
    // 当前选中项目的原始预览结果。
    @Nullable private StructurePreviewClient.Result previewResult;
    @Nullable private Cutouts selectedCutouts;
    @Nullable private Markers selectedMarkers;
    // 请求序号：后台算出的挖洞副本迟到时据此丢弃。
    private int previewRequest;
    private int listScroll;
    // 预览镜头，页重建时恢复。
    @Nullable private KineticStructureView.CameraState camera;
    /**
     * 页关闭时记住的选中项、搜索词、列表滚动与镜头，下次打开时恢复。
     */
    private record DraftView(String id, String search, int scroll, KineticStructureView.CameraState camera) {
    }

    /**
     * Static, so it outlives the page and is shared by every instance. It is written by
     * rememberView and read in the constructor.
     */
    private static DraftView lastView;

    private KineticButton settingsButton;
    private KineticButton cutoutButton;
    private KineticButton markersButton;
    private KineticButton generationButton;
    private KineticButton rescanButton;
    private KineticButton publishButton;
    private KineticButton deleteButton;
    private KineticButton newButton;
    private KineticButton testButton;
    private KineticButton generateButton;
    /**
     * Holds the System.nanoTime of the previous left click on a row. lastClickIndex starts at -1
     * so the first click cannot match any row.
     */
    private long lastClick;
    private int lastClickIndex = -1;

    /**
     * The remembered view is restored only when no focus is given or the focus matches it. With
     * lastView id "a": focus null or "a" restores id, search, scroll and camera; focus "b" selects
     * "b" with an empty search, scroll 0 and no camera.
     */
    public StructureEditorPage(@Nullable String focus) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.title"));
        useCanvas(640, 360, 4);
        this.selectedId = focus;
        if (lastView != null && (focus == null || focus.equals(lastView.id()))) {
            this.selectedId = lastView.id();
            this.search = lastView.search();
            this.listScroll = lastView.scroll();
            this.camera = lastView.camera();
        }
    }

    static {
        // 登出时清掉记住的视图。
        KineticClientEvents.onLogout(() -> lastView = null);
    }

    /**
     * rememberView runs first to capture the outgoing widgets' camera and scroll before they are
     * replaced. On the first build the preview is still null, so it does nothing.
     */
    protected void build(KineticUi ui) {
        rememberView();
        ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::close).build();
        // 打开结构图谱。
        ui().button(48, 4, 100).text(KineticI18n.translatable("gui.realmcontrol.structure.catalog")).onClick(WorldGenNetwork::requestOpenEditor).build();
        // Right edge inside the 4-pixel margin. Top-row buttons are packed right to left from it
        // with 4-pixel gaps: new at right-72, delete at right-124, rescan at right-184. The
        // generate button sits on row two at x 206, width 98, ending at 304 just left of the
        // preview column.
        int right = width() - LIST_X;
        // 顶行是全局动作（切页、新建、删除、重扫）；针对当前选中项目的上下文按钮在第二行。
        this.generateButton = ui().button(206, 28, 98)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.generate"))
                .onClick(() -> action("generate"))
                .build();
        this.newButton = ui().button(right - NEW_W, 4, NEW_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.new"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.new.tooltip"))
                .onClick(() -> openChild(new NewProjectPage(this)))
                .build();
        this.deleteButton = ui().button(right - NEW_W - 4 - DELETE_W, 4, DELETE_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.delete"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.action.delete.tooltip"))
                .onClick(() -> action("delete"))
                .build();
        this.rescanButton = ui().button(right - NEW_W - 4 - DELETE_W - 4 - RESCAN_W, 4, RESCAN_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.rescan"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.action.rescan.tooltip"))
                .onClick(() -> action("rescan"))
                .build();
        // The search field spans x 4 to 202 on row two. Each change rewrites search and refilters
        // the list at once.
        KineticTextField searchField = ui().textField(LIST_X, 28, 198)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.search"))
                .build();
        // Puts the restored search text back into the freshly built field.
        searchField.setTextValue(this.search);
        searchField.onTextChange(value -> {
            this.search = value == null ? "" : value;
            refreshList();
        });

        // The edit buttons start at 308 with widths 48, 48, 48 and 56 and 4-pixel gaps, giving x
        // 308, 360, 412 and 464 and ending at 520.
        int x = PREVIEW_X;
        KineticButton[] edit = new KineticButton[EDIT_KEYS.length];
        for (int i = 0; i < EDIT_KEYS.length; i++) {
            // The key is copied into a loop-local because a lambda can only capture an effectively
            // final variable, and i is not.
            String key = EDIT_KEYS[i];
            edit[i] = ui().button(x, 28, EDIT_W[i])
                    .text(KineticI18n.translatable("gui.realmcontrol.structure.action." + key))
                    .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.action." + key + ".tooltip"))
                    .onClick(() -> action(key))
                    .build();
            x += EDIT_W[i] + 4;
        }
        // The array follows EDIT_KEYS order: index 0 is settings through index 3, generation.
        this.settingsButton = edit[0];
        this.cutoutButton = edit[1];
        this.markersButton = edit[2];
        this.generationButton = edit[3];
        // Publish sits flush right on row two. The test button sits 4 pixels to its left, at
        // right-108.
        this.publishButton = ui().button(right - PUBLISH_W, 28, PUBLISH_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.publish"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.action.publish.tooltip"))
                .onClick(() -> action("publish"))
                .build();
        this.testButton = ui().button(right - PUBLISH_W - 4 - TEST_W, 28, TEST_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.test"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.action.test.tooltip",
                        StructureProject.MEDIUM_LIMIT, StructureProject.MEDIUM_LIMIT))
                .onClick(() -> action("test"))
                .build();

        // The list is inset 2 pixels below the panel top and runs to 6 pixels above the page
        // bottom.
        this.list = ui.add(new ProjectList(LIST_X, LIST_Y + 2, LIST_W, height() - LIST_Y - 6));
        // The preview fills from PREVIEW_X to the right margin and from LIST_Y to 2 pixels above
        // the stat tiles. With height 360 that is 320 - 2 - 46 = 272 pixels tall.
        this.preview = ui.add(new KineticStructureView(
                PREVIEW_X,
                LIST_Y,
                width() - LIST_X - PREVIEW_X,
                statsY() - 2 - LIST_Y));
        // Reapplies the camera captured by rememberView or restored by the constructor, so a
        // rebuild does not reset the view.
        if (this.camera != null) this.preview.restoreCamera(this.camera);
        this.preview.setPickListener(new KineticStructureView.PickListener() {
            public void clicked(@Nullable KineticStructureView.Marker marker, MouseInput input) {
                // The marker-only overload forwards with no cell and scale 0, so both pick paths
                // share one handler and its guards.
                if (marker != null) clicked(marker, null, 0, input);
            }

            public void clicked(@Nullable KineticStructureView.Marker marker,
                                @Nullable BlockPos cell, int scale, MouseInput input) {
                EditorClient.ProjectEntry entry = selected();
                // Nothing is opened when no project is selected or the click hit neither a marker
                // nor a cell.
                if (entry == null || marker == null && cell == null) return;
                String focus;
                if (marker != null) {
                    focus = marker.key();
                } else {
                    int[] size = entry.project().size;
                    /*
                     * 格子是缩放后的粗视图——点格子时取格子中点换算成结构内坐标，
                     * 并夹在结构尺寸以内。
                     */
                    int x = Math.min(size[0] - 1, cell.getX() * scale + scale / 2);
                    // With scale 4, cell (2,0,5) and size 9×3×20: x = min(8, 10) = 8, y = min(2,
                    // 2) = 2, z = min(19, 22) = 19.
                    int y = Math.min(size[1] - 1, cell.getY() * scale + scale / 2);
                    int z = Math.min(size[2] - 1, cell.getZ() * scale + scale / 2);
                    // A scale of 1 means a cell is a single block, so the focus is prefixed
                    // "block:". Coarser scales use "window:". The string goes unchanged into the
                    // OPEN_MARKERS request.
                    focus = (scale == 1 ? "block:" : "window:") + x + "," + y + "," + z;
                }
                StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.OPEN_MARKERS,
                        entry.project().id, focus);
            }
        });
        this.previewListener = new StructurePreviewClient.Listener() {
            // Progress is shown only while no snapshot is on screen, so a refresh does not replace
            // a visible structure with a loading bar.
            @Override public void progress(float share) {
                if (preview != null && preview.snapshot() == null) preview.setLoading(share);
            }

            @Override public void finished(StructurePreviewClient.Result result) {
                // Keeps the raw result and goes through showPreview so the current cutouts are
                // applied to it.
                previewResult = result;
                showPreview();
            }

            @Override public void failed(Component reason) {
                if (preview != null) preview.setMessage(reason);
            }
        };
        // The list is filled before the scroll offset is restored, so the offset applies to real
        // rows. The remembered id is reselected if it still exists; select treats that as the same
        // id and keeps the camera restored above. Otherwise the first project, or null, is
        // selected.
        refreshList();
        this.list.setScrollOffset(this.listScroll);
        select(selected() != null ? this.selectedId : firstId());
        updateButtons();
    }

    /** 数据带磁贴的顶沿 y（磁贴下方再留一行信息）。 */
    private int statsY() {
        // With height 360: 360 - 4 - 12 - 24 = 320. The info line is drawn at statsY + STAT_H + 3.
        return height() - 4 - INFO_H - STAT_H;
    }

    @Nullable
    private EditorClient.ProjectEntry selected() {
        // A linear scan by id on every call. It returns null when nothing is selected or the id
        // has left the project list, which is how callers notice a deleted project.
        if (this.selectedId == null) return null;
        for (EditorClient.ProjectEntry entry : EditorClient.projects())
            if (entry.project().id.equals(this.selectedId)) return entry;
        return null;
    }

    @Nullable
    private static String firstId() {
        List<EditorClient.ProjectEntry> projects = EditorClient.projects();
        // Null when there are no projects; select(null) then shows the "select" message.
        return projects.isEmpty() ? null : projects.get(0).project().id;
    }

    private void refreshList() {
        if (this.list == null) return;
        // The query is trimmed and lowercased with ROOT. Names are lowercased before matching,
        // while ids are matched as stored. An empty query keeps every entry.
        String query = this.search.trim().toLowerCase(Locale.ROOT);
        this.list.setItems(EditorClient.projects().stream()
                .filter(entry -> query.isEmpty()
                        || entry.project().id.contains(query)
                        || entry.project().name.toLowerCase(Locale.ROOT).contains(query))
                .toList());
    }

    /** 选中一套图：重置预览，再请求预览快照、详情与标记。 */
    private void select(@Nullable String id) {
        // Reselecting the same id keeps the preview's current camera; switching to another id
        // resets the view.
        boolean same = Objects.equals(id, this.selectedId);
        this.camera = same && this.preview != null ? this.preview.cameraState() : null;
        // The increment makes any cutout computation still running for the previous selection
        // stale.
        this.previewRequest++;
        this.selectedId = id;
        this.previewResult = null;
        this.selectedCutouts = null;
        this.selectedMarkers = null;
        // Without a preview widget (before build or after onRemoved), only the fields are reset
        // and no requests are sent.
        if (this.preview == null) return;
        // The view controls are hidden only when there are no projects at all.
        this.preview.setControlVisible(!EditorClient.projects().isEmpty());
        this.preview.setMarkers(List.of());
        this.preview.setSelection(null, List.of());
        this.preview.setSnapshot(null);
        if (this.camera != null) this.preview.restoreCamera(this.camera);
        else this.preview.resetView();
        this.preview.setMessage(null);
        EditorClient.ProjectEntry entry = selected();
        if (entry == null) {
            this.preview.setMessage(KineticI18n.translatable("gui.realmcontrol.structure.select"));
            // Cancels this listener's in-flight preview so a late result cannot fill the empty
            // view.
            StructurePreviewClient.cancel(this.previewListener);
        } else {
            this.preview.setLoading(0.0F);
            // The preview is keyed by prefixed id and blockRevision. The DETAIL and MARKERS
            // answers come back through detailArrived and markersArrived.
            StructurePreviewClient.request(PREVIEW_PREFIX + entry.project().id, entry.project().blockRevision,
                    this.previewListener);
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.DETAIL, entry.project().id, "");
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.MARKERS, entry.project().id, "");
        }
        updateButtons();
    }

    /** 显示当前预览快照；有挖洞时在原快照上挖洞（见 {@link CutoutSnapshots}）。 */
    private void showPreview() {
        // The increment and capture happen before the early returns, so even the synchronous path
        // invalidates an older background job.
        int request = ++this.previewRequest;
        StructurePreviewClient.Result result = this.previewResult;
        Cutouts cutouts = this.selectedCutouts;
        if (result == null || this.preview == null) return;
        // With no cutouts, the raw snapshot is shown right away without a background step.
        if (cutouts == null || cutouts.isEmpty()) {
            this.preview.setSnapshot(result.snapshot());
            return;
        }
        /*
         * 挖洞放到后台算，结果回到客户端线程后只在仍是同一次请求、同一份预览结果时才显示。
         */
        CompletableFuture.supplyAsync(
                        () -> CutoutSnapshots.apply(result.snapshot(), cutouts, false))
                .thenAccept(view -> KineticClientRuntime.execute(() -> {
                    // previewResult is compared by identity, so a newer result for the same
                    // project also discards the computed view.
                    if (request == this.previewRequest && this.preview != null
                            && this.previewResult == result) {
                        this.preview.setSnapshot(view);
                    }
                }));
    }

    private void updateButtons() {
        EditorClient.ProjectEntry entry = selected();
        boolean has = entry != null;
        // 正在扫描或有后台任务时禁用上下文动作。
        boolean busy = has && (entry.scanning() || EditorClient.task(entry.project().id) != null);
        for (KineticButton button : new KineticButton[] {
                this.settingsButton, this.cutoutButton, this.markersButton, this.generationButton }) {
            if (button != null) button.setEnabled(has && !busy);
        }
        // 发布/删除是有后果的动作，可用时带语义色；仍受同一闸门约束。
        if (this.publishButton != null) {
            this.publishButton.setEnabled(has && !busy);
            this.publishButton.setText(tinted("gui.realmcontrol.structure.action.publish",
                    has && !busy ? PUBLISH_COLOR : -1));
        }
        if (this.deleteButton != null) {
            this.deleteButton.setEnabled(has && !busy);
            this.deleteButton.setText(tinted("gui.realmcontrol.structure.action.delete",
                    has && !busy ? DELETE_COLOR : -1));
        }
        if (this.testButton != null) {
            // undo is true only when the active test placement belongs to this project; the label
            // then switches to undo.
            boolean undo = has && testedHere(entry);
            // A mega-tier project is enabled only to undo its own test. For example, a mega
            // project with no test of its own stays disabled, and a non-mega one stays enabled
            // even while another project holds the test; test() then offers to undo that one.
            this.testButton.setEnabled(has && !busy
                    && (undo || !"mega".equals(entry.project().tier())));
            this.testButton.setText(undo
                    ? KineticI18n.translatable("gui.realmcontrol.structure.action.test_undo")
                    : KineticI18n.translatable("gui.realmcontrol.structure.action.test"));
        }
        if (this.generateButton != null) this.generateButton.setEnabled(has && !busy);
        // 重扫：有任务在跑时可点来取消；否则只在 sourceVariant < 0 时可重扫。
        if (this.rescanButton != null) {
            // Idle with sourceVariant 0 gives a disabled button. While a task runs, the button is
            // enabled as a cancel whatever the variant.
            this.rescanButton.setEnabled(has && (busy || entry.project().sourceVariant < 0));
            /*
             * 测摆阶段（waiting <= -2）按钮改称「停止测试」，发出的仍是同一个取消请求。
             */
            StructureEditorNetwork.ScanProgressPacket task = has ? EditorClient.task(entry.project().id) : null;
            // Any waiting value at or below -2 counts, which covers both the -2 and -4 phases that
            // taskText names placing and generating.
            boolean placing = task != null && task.waiting() <= -2;
            this.rescanButton.setText(KineticI18n.translatable(!busy
                            ? "gui.realmcontrol.structure.action.rescan"
                            : placing
                                    ? "gui.realmcontrol.structure.action.stop_test"
                                    : "gui.realmcontrol.structure.action.cancel_scan"));
        }
        // 新建需要先有选区。
        if (this.newButton != null) this.newButton.setEnabled(EditorClient.selection().region() != null);
    }

    /**
     * A negative rgb means no tint, and updateButtons passes -1 when the action is disabled.
     * Otherwise a copy of the component is styled.
     */
    private static Component tinted(String key, int rgb) {
        Component text = KineticI18n.translatable(key);
        return rgb < 0 ? text : text.copy().withStyle(style -> style.withColor(rgb));
    }

    /**
     * A silent no-op when nothing is selected. Keys come from EDIT_KEYS and the fixed strings used
     * by the other buttons; unknown keys fall through to default.
     */
    private void action(String key) {
        EditorClient.ProjectEntry entry = selected();
        if (entry == null) return;
        String id = entry.project().id;
        switch (key) {
            case "settings" -> openChild(new ProjectSettingsPage(entry.project()));
            case "cutouts" -> openChild(new CutoutPage(entry.project()));
            case "markers" -> StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.OPEN_MARKERS, id, "");
            case "generation" -> openChild(new GenerationPage(entry.project()));
            case "rescan" -> {
                // 有任务在跑时同一个按钮改为取消。
                if (entry.scanning() || EditorClient.task(id) != null) {
                    StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.CANCEL_SCAN, id, "");
                    return;
                }
                // Rescans only after confirmation; the back choice does nothing.
                openDialog(
                    KineticI18n.translatable("gui.realmcontrol.structure.rescan.title"),
                    KineticI18n.translatable("gui.realmcontrol.structure.rescan.message", entry.project().name),
                    KineticI18n.translatable("gui.realmcontrol.structure.action.rescan"),
                    KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                    () -> StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.RESCAN, id, ""),
                    () -> { });
            }
            case "publish" -> openChild(new PublishPage(entry.project()));
            // Generate sends nothing from here; it hands the project to PlacementProjection.
            case "generate" -> PlacementProjection.start(entry.project());
            case "test" -> test(entry);
            case "delete" -> openDialog(
                    KineticI18n.translatable("gui.realmcontrol.structure.delete.title"),
                    KineticI18n.translatable("gui.realmcontrol.structure.delete.message", entry.project().name),
                    KineticI18n.translatable("gui.realmcontrol.structure.action.delete"),
                    KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                    () -> StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.DELETE, id, ""),
                    () -> { });
            default -> { }
        }
    }

    private static boolean testedHere(EditorClient.ProjectEntry entry) {
        // Only one test placement exists client-wide; this checks whether it belongs to the given
        // entry's project.
        EditorClient.TestPlacementInfo test = EditorClient.testPlacement();
        return test != null && test.project().equals(entry.project().id);
    }

    /**
     * 测摆：还没有测摆时确认后放置本套；已有测摆时（不论是不是本套）确认后撤销它。
     */
    private void test(EditorClient.ProjectEntry entry) {
        // The undo request carries test.project(), which may be another project's id than the one
        // whose button was pressed.
        EditorClient.TestPlacementInfo test = EditorClient.testPlacement();
        StructureProject project = entry.project();
        if (test != null) {
            Component message = test.project().equals(project.id)
                    ? KineticI18n.translatable("gui.realmcontrol.structure.test.undo.message",
                            test.name(), test.x(), test.y(), test.z())
                    : KineticI18n.translatable("gui.realmcontrol.structure.test.other.message",
                            test.name(), test.x(), test.y(), test.z());
            openDialog(
                    KineticI18n.translatable("gui.realmcontrol.structure.test.undo.title"),
                    message,
                    KineticI18n.translatable("gui.realmcontrol.structure.action.test_undo"),
                    KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                    () -> StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.TEST_UNDO, test.project(), ""),
                    () -> { });
            return;
        }
        // The confirm message receives the name, the three size components and the embed value, in
        // that order.
        openDialog(
                KineticI18n.translatable("gui.realmcontrol.structure.test.title"),
                KineticI18n.translatable("gui.realmcontrol.structure.test.message",
                        project.name, project.size[0], project.size[1], project.size[2], project.embed),
                KineticI18n.translatable("gui.realmcontrol.structure.action.test"),
                KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                () -> StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.TEST_PLACE, project.id, ""),
                () -> { });
    }

    @Override
    public void projectsChanged(@Nullable String focus) {
        refreshList();
        if (focus != null && (focus.equals(this.selectedId) || selected() == null)) select(focus);
        else if (selected() == null) select(firstId());
        updateButtons();
    }

    /** 刷新列表并选中指定项目。 */
    public void openDraft(String id) {
        // select is called even when id is already selected; that path keeps the camera and
        // refetches preview, detail and markers.
        refreshList();
        select(id);
    }

    /**
     * 指定项目正被选中时返回预览当前的镜头，否则返回 null。
     */
    @Nullable KineticStructureView.CameraState selectedCamera(String id) {
        // Lets callers keep the camera only while their project is still the selected one.
        return id.equals(this.selectedId) && this.preview != null ? this.preview.cameraState() : null;
    }

    private void rememberView() {
        if (this.preview == null) return;
        this.camera = this.preview.cameraState();
        // list is assigned in the same build as preview, so it is set whenever preview is.
        this.listScroll = this.list.scrollOffset();
        lastView = new DraftView(this.selectedId, this.search, this.listScroll, this.camera);
    }

    /** 没有控件持有焦点时，方向键用来平移预览。 */
    protected boolean onKeyPress(KeyInput input) {
        // Arrow keys pan only when no control has focus, so typing in the search field still moves
        // its cursor.
        return focusedControl() == null && this.preview != null && this.preview.panWithArrow(input);
    }

    @Override
    public void detailArrived(StructureProject project, Cutouts cutouts) {
        // Answers for projects no longer selected are dropped. Cutouts affect both the snapshot
        // and which markers are hidden, so both are redrawn.
        if (!project.id.equals(this.selectedId)) return;
        this.selectedCutouts = cutouts;
        showPreview();
        showMarkers();
    }

    @Override
    public void markersArrived(StructureProject project, Markers markers, JsonObject tables, String focus) {
        if (!project.id.equals(this.selectedId)) return;
        this.selectedMarkers = markers;
        showMarkers();
    }

    private void showMarkers() {
        // Waits until markers have arrived. selectedCutouts may still be null and is passed to
        // cutOut unchanged.
        if (this.preview == null || this.selectedMarkers == null) return;
        List<KineticStructureView.Marker> rows = new ArrayList<>();
        for (MarkersPage.Row row : MarkersPage.rows(this.selectedMarkers)) {
            // Markers inside a cutout are left off the preview; every kept row is converted with a
            // 0 argument.
            if (!MarkersPage.cutOut(row, this.selectedCutouts)) rows.add(MarkersPage.viewMarker(row, 0));
        }
        this.preview.setMarkers(rows);
    }

    @Override
    public void progressChanged(String id) {
        // Task progress can change busy and the rescan label, so buttons are recomputed on every
        // progress packet.
        updateButtons();
    }

    /** 每个 tick 刷新按钮状态。 */
    protected void onTick() {
        updateButtons();
    }

    @Override
    protected void onRemoved() {
        // rememberView must run before preview is nulled because it reads the camera. The
        // increment and cancel make late preview and cutout results drop.
        rememberView();
        this.previewRequest++;
        StructurePreviewClient.cancel(this.previewListener);
        StructureThumbnailClient.stop();
        if (this.preview != null) this.preview.release();
        this.preview = null;
        super.onRemoved();
    }

    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
        KineticTheme.surface(g, LIST_X, LIST_Y, LIST_W, height() - LIST_Y - 4, KineticTheme.Surface.PANEL_ALT);
        // 没有项目时右侧铺底，用来放引导。
        if (EditorClient.projects().isEmpty()) {
            // The empty-state backdrop spans the full preview column down to the bottom margin,
            // where guide draws its steps.
            KineticTheme.surface(g, PREVIEW_X, LIST_Y, width() - LIST_X - PREVIEW_X, height() - LIST_Y - 4,
                    KineticTheme.Surface.PANEL_ALT);
        }
    }

    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        // 标题居本页宽度中央，宽度不超过左侧按钮与右侧按钮组之间的空位。
        int rightWall = 4 + NEW_W + 4 + DELETE_W + 4 + RESCAN_W + 4;
        int maxRadius = Math.min(width() / 2 - 48, width() - rightWall - width() / 2);
        g.scrollingTextCentered(KineticI18n.translatable("gui.realmcontrol.structure.title"), width() / 2, 8,
                Math.max(1, 2 * maxRadius), 0xFFFFAA00, false);
        // Thumbnail work is flushed once per foreground frame.
        StructureThumbnailClient.flush();
        // With no projects the guide replaces the stats, and nothing is selected to show.
        if (EditorClient.projects().isEmpty()) {
            guide(g);
            return;
        }
        EditorClient.ProjectEntry entry = selected();
        if (entry != null) stats(g, entry);
    }

    private void stats(KineticGraphics g, EditorClient.ProjectEntry entry) {
        StructureProject project = entry.project();
        KineticTheme.Palette palette = KineticTheme.current();
        // Built in STAT_KEYS order. Blocks use ROOT grouping, e.g. 12345 becomes "12,345".
        String[] values = {
                project.size[0] + "×" + project.size[1] + "×" + project.size[2],
                String.format(Locale.ROOT, "%,d", project.blocks),
                String.valueOf(project.containers),
                String.valueOf(project.entities),
                String.valueOf(entry.cutoutCount())
        };
        int x = PREVIEW_X;
        int y = statsY();
        for (int i = 0; i < STAT_KEYS.length; i++) {
            statTile(g, x, y, STAT_W[i],
                    KineticI18n.translatable("gui.realmcontrol.structure.stat." + STAT_KEYS[i]),
                    Component.literal(values[i]),
                    values[i].equals("0") ? palette.mutedText() : palette.text());
            x += STAT_W[i] + 2;
        }
        // 信息行：缺失方块警告优先，其次跳过实体的提醒，否则显示维度与原点。
        Component info;
        int color;
        // Missing blocks win over skipped entity chunks, which win over the origin line; only one
        // message is shown.
        if (!project.missing.isEmpty()) {
            info = KineticI18n.translatable("gui.realmcontrol.worldgen.preview.missing", missingText(project));
            color = 0xFFFF5555;
        } else if (project.entityChunksSkipped > 0) {
            info = KineticI18n.translatable("gui.realmcontrol.structure.facts.entities_skipped", project.entityChunksSkipped);
            color = 0xFFFFAA00;
        } else {
            info = KineticI18n.translatable("gui.realmcontrol.structure.facts.origin",
                    GenerationPage.dimensionName(project.dimension), project.origin[0], project.origin[1], project.origin[2]);
            color = palette.mutedText();
        }
        g.scrollingText(info, PREVIEW_X + 4, statsY() + STAT_H + 3, width() - LIST_X - PREVIEW_X - 8,
                color, false);
    }

    /**
     * 没有项目时在右侧显示三步引导。
     */
    private void guide(KineticGraphics g) {
        KineticTheme.Palette palette = KineticTheme.current();
        int x = PREVIEW_X + 10;
        int w = width() - LIST_X - PREVIEW_X - 20;
        int y = LIST_Y + 10;
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.guide.title"),
                x, y, w, 0xFFFFAA00, false);
        y += 18;
        boolean region = EditorClient.selection().region() != null;
        // Step 1 counts as done with a region or while holding the controller, step 2 only with a
        // region, and step 3 is never marked done. Holding without a region gives {true, false,
        // false}.
        boolean[] done = { region || ControllerClient.holding(), region, false };
        // next is the first step not done; in the example above that is 1, so step 2 is
        // highlighted.
        int next = !done[0] ? 0 : (!done[1] ? 1 : 2);
        for (int step = 0; step < GUIDE_STEPS; step++) {
            // 已完成的步骤标成功色，下一步标警示色，其余灰。
            KineticTheme.Indicator indicator = done[step] ? KineticTheme.Indicator.SUCCESS
                    : step == next ? KineticTheme.Indicator.WARNING : KineticTheme.Indicator.MUTED;
            // tag returns the drawn width, so the step text starts 6 pixels past the number tag.
            int textX = x + KineticTheme.tag(g, Component.literal(String.valueOf(step + 1)),
                    x, y, indicator) + 6;
            String key = "gui.realmcontrol.structure.guide.step" + (step + 1);
            g.scrollingText(KineticI18n.translatable(key), textX, y + 2,
                    x + w - textX, step == next ? palette.text() : palette.mutedText(), false);
            // 详句换行显示。
            g.wrappedText(step == GUIDE_STEPS - 1
                            ? KineticI18n.translatable(key + ".detail", ControllerClient.editorKeyName())
                            : KineticI18n.translatable(key + ".detail"),
                    textX, y + 14, x + w - textX, palette.mutedText());
            y += GUIDE_STEP_H;
        }
    }

    /** 数据带磁贴：上行标签，下行数值。 */
    static void statTile(KineticGraphics g, int x, int y, int width, Component label, Component value, int valueColor) {
        KineticTheme.surface(g, x, y, width, STAT_H, KineticTheme.Surface.PANEL_ALT);
        g.scrollingText(label, x + 4, y + 3, width - 8, KineticTheme.current().mutedText(), false);
        g.scrollingText(value, x + 4, y + 13, width - 8, valueColor, false);
    }

    static String tierOf(Selection.Box region) {
        // Only the horizontal footprint counts: a 40×10×70 region gives footprint 70 and is then
        // compared against SMALL_LIMIT and MEDIUM_LIMIT; height is ignored.
        int footprint = Math.max(region.sizeX(), region.sizeZ());
        return footprint <= StructureProject.SMALL_LIMIT ? "small"
                : footprint <= StructureProject.MEDIUM_LIMIT ? "medium" : "mega";
    }

    /**
     * 把项目当前任务译成行内文字；没有任务时返回 null。waiting 为正表示排队位置，
     * 否则表示任务阶段。
     */
    @Nullable
    static Component taskText(StructureProject project) {
        StructureEditorNetwork.ScanProgressPacket task = EditorClient.task(project.id);
        if (task == null) return null;
        // Positive waiting values are queue positions, shown without a percentage.
        if (task.waiting() > 0) return KineticI18n.translatable("gui.realmcontrol.structure.row.waiting", task.waiting());
        // Non-positive values pick the phase: 0 scanning, -1 publishing, -2 placing, -4
        // generating, and any other value falls to undoing.
        String key = switch (task.waiting()) {
            case -2 -> "placing";
            case -1 -> "publishing";
            case 0 -> "scanning";
            case -4 -> "generating";
            default -> "undoing";
        };
        // The share is shown as a rounded percentage, e.g. 0.426 becomes 43.
        return KineticI18n.translatable("gui.realmcontrol.structure.row." + key, Math.round(task.share() * 100.0F));
    }

    /** 状态徽章的语义色。 */
    private static KineticTheme.Indicator statusIndicator(String status) {
        // Any status other than published or modified, including unknown ones, gets the info
        // colour.
        return switch (status) {
            case "published" -> KineticTheme.Indicator.SUCCESS;
            case "modified" -> KineticTheme.Indicator.WARNING;
            default -> KineticTheme.Indicator.INFO;
        };
    }

    /** 缺失方块列表：「名称 ×数量」，以顿号连接。 */
    static String missingText(StructureProject project) {
        // Entries are joined in the map's iteration order, e.g. a=3 and b=1 become "a ×3、b ×1". An
        // empty map gives an empty string.
        return project.missing.entrySet().stream()
                .map(entry -> entry.getKey() + " ×" + entry.getValue())
                .collect(Collectors.joining("、"));
    }

    /**
     * Rows render from the enclosing page's state (selectedId, task data, thumbnails) rather than
     * from list-held state, and clicks go back through select and action.
     */
    private final class ProjectList extends KineticRowList<EditorClient.ProjectEntry> {
        ProjectList(int x, int y, int width, int height) {
            super(x, y, width, height, ROW_HEIGHT);
        }

        /**
         * Draws nothing, so only the card drawn in renderRow is visible.
         */
        protected void renderRowBackground(KineticGraphics g, int index, int x, int y, int width, int height, boolean hovered, boolean selected) {
        }

        @Override
        protected void renderRow(KineticGraphics g, EditorClient.ProjectEntry entry, int index, int x, int y, int rowW, int rowH, boolean hovered, boolean rowSelected) {
            // The card is positioned from the control's own x and width rather than the passed x
            // and rowW, and is 12 pixels narrower than the control.
            int left = controlX() + 2;
            int w = controlWidth() - 12;
            int h = ROW_HEIGHT - ROW_GAP;
            StructureProject project = entry.project();
            // 行卡奇偶交替铺底。
            KineticTheme.surface(g, left, y, w, h, index % 2 == 0 ? KineticTheme.Surface.PANEL : KineticTheme.Surface.PANEL_ALT);
            // 描边依次表示：选中、悬停、缺失方块、其余一圈静灰。
            if (project.id.equals(selectedId))
                KineticTheme.stateOutline(g, left, y, w, h, true, false, false);
            else if (hovered)
                KineticTheme.stateOutline(g, left, y, w, h, false, true, false);
            else if (!project.missing.isEmpty())
                KineticTheme.indicatorOutline(g, left, y, w, h, KineticTheme.Indicator.DANGER);
            else
                KineticTheme.indicatorOutline(g, left, y, w, h, KineticTheme.Indicator.MUTED);
            int thumbX = left + 2;
            // Centres the 28-pixel thumbnail in the 32-pixel card: (32 - 28) / 2 = 2.
            int thumbY = y + (h - THUMBNAIL) / 2;
            String pictureId = StructureEditorPage.PREVIEW_PREFIX + project.id;
            // 缩略图未就绪时铺一块半透明底；仍在渲染时再画省略号。
            KineticTexture thumbnail = StructureThumbnailClient.get(pictureId);
            if (thumbnail != null) {
                g.texture(thumbnail, thumbX, thumbY, THUMBNAIL, THUMBNAIL,
                        0.0F, 0.0F, thumbnail.textureWidth(), thumbnail.textureHeight());
            } else {
                g.fill(thumbX, thumbY, thumbX + THUMBNAIL, thumbY + THUMBNAIL, 0x22FFFFFF);
                // The ellipsis is drawn only while none() is false, so a picture reported as
                // absent shows just the plain backdrop.
                if (!StructureThumbnailClient.none(pictureId)) {
                    g.scrollingTextCentered(Component.literal("…"), thumbX + THUMBNAIL / 2,
                            thumbY + (THUMBNAIL - g.lineHeight()) / 2, THUMBNAIL, 0xFF888888, false);
                }
            }
            int textX = thumbX + THUMBNAIL + 4;
            int right = left + w - 4;
            // 两行文字按实际行高垂直居中。
            int lineH = g.lineHeight();
            // Two lines plus a 3 px gap are centered in the row height; with lineH 9 and h 32,
            // firstY = y + (32 - 21)/2 = y + 5.
            int firstY = y + (h - (lineH * 2 + 3)) / 2;
            int secondY = firstY + lineH + 3;
            // Tags are raised 2 pixels above the name baseline.
            int tagY = firstY - 2;
            // 首行右端磁贴从右向左定位：缺件 → 状态 → 户型。
            int tagX = right;
            // tagX starts at the right edge and moves left by each tag's width plus a 2-pixel gap,
            // so the leftmost tag bounds the name.
            if (!project.missing.isEmpty()) {
                Component missing = KineticI18n.translatable("gui.realmcontrol.structure.row.missing");
                tagX -= KineticTheme.tagWidth(g, missing);
                KineticTheme.tag(g, missing, tagX, tagY, KineticTheme.Indicator.DANGER);
                tagX -= 2;
            }
            Component status = KineticI18n.translatable("gui.realmcontrol.structure.status." + project.status);
            tagX -= KineticTheme.tagWidth(g, status);
            KineticTheme.tag(g, status, tagX, tagY, statusIndicator(project.status));
            tagX -= 2;
            Component tier = KineticI18n.translatable("gui.realmcontrol.structure.tier." + project.tier());
            tagX -= KineticTheme.tagWidth(g, tier);
            KineticTheme.tag(g, tier, tagX, tagY, KineticTheme.Indicator.MUTED);
            // The name may scroll only up to 4 pixels before the leftmost tag; Math.max keeps the
            // width at least 1 when the tags fill the row.
            g.scrollingText(Component.literal(project.name), textX, firstY, Math.max(1, tagX - 4 - textX), 0xFFFFFFFF, false);
            // The second line shows the task when one exists, otherwise the id followed by the
            // size.
            Component task = taskText(project);
            if (task != null) {
                g.scrollingText(task, textX, secondY, right - textX, TASK_COLOR, false);
            } else {
                g.scrollingText(Component.literal(project.id).withStyle(style -> style.withColor(ID_COLOR))
                        .append(Component.literal("  " + project.size[0] + "×" + project.size[1] + "×" + project.size[2])
                                .withStyle(style -> style.withColor(0xCCCCCC))),
                        textX, secondY, right - textX, 0xFFFFFFFF, false);
            }
            // 任务在跑（不在排队）时沿行底画进度条。
            StructureEditorNetwork.ScanProgressPacket running = EditorClient.task(project.id);
            // The bar is drawn only for running phases (waiting <= 0), not for queued ones. With w
            // 286 and share 0.5 it is round(284 × 0.5) = 142 pixels wide.
            if (running != null && running.waiting() <= 0) {
                g.fill(left + 1, y + h - 3, left + 1 + Math.round((w - 2) * running.share()), y + h - 1, TASK_COLOR);
            }
        }

        @Override
        protected boolean onRowClick(EditorClient.ProjectEntry entry, int index, MouseInput input) {
            // Non-left clicks return false and leave the click unhandled.
            if (!input.isLeft()) return false;
            // Clicking the already selected row does not call select, so the preview is not reset
            // or refetched.
            if (!entry.project().id.equals(selectedId)) select(entry.project().id);
            // 快速双击同一行打开设置。
            long now = System.nanoTime();
            // 350 ms window. A second click on the same row 200 ms after the first is a double
            // click; a click on another row or after 400 ms is not.
            boolean doubleClick = index == lastClickIndex && now - lastClick < 350_000_000L;
            lastClickIndex = index;
            // After a double click lastClick resets to 0, so a third quick click starts a new pair
            // instead of firing again.
            lastClick = doubleClick ? 0L : now;
            // Goes through the settings button's enabled state, so a busy project does not open
            // settings by double click.
            if (doubleClick && settingsButton != null && settingsButton.isEnabled()) {
                playClickSound();
                action("settings");
            }
            return true;
        }

        protected Component emptyText() {
            // Distinguishes having no projects at all from having projects that no entry in the
            // search matches.
            return KineticI18n.translatable(EditorClient.projects().isEmpty()
                    ? "gui.realmcontrol.structure.empty" : "gui.realmcontrol.structure.no_match");
        }
    }
}
