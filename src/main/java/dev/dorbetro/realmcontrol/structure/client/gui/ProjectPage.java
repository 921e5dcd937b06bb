package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.client.CutoutSnapshots;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Shared shell of the project configure pages: header with name and back/save, and the
 * live-preview panel with the pattern cutouts baked in.
 */
abstract class ProjectPage extends KineticPage implements EditorClient.Listener {
    /** Top edge of form columns and preview panel. */
    protected static final int TOP = 30;
    /** Width of the header save button. */
    protected static final int SAVE_W = 48;

    protected final StructureProject project;
    /** Pattern cutouts — server detail, null until the reply arrives. */
    @Nullable protected Cutouts cutouts;

    /** Live preview (null when the canvas is too narrow to show one). */
    protected KineticStructureView preview;
    @Nullable private StructurePreviewClient.Result previewResult;
    private StructurePreviewClient.Listener previewListener;
    private int previewRequest;
    private KineticStructureView.CameraState camera;

    protected KineticButton saveButton;

    protected ProjectPage(String titleKey, StructureProject project) {
        super(KineticI18n.translatable(titleKey));
        useCanvas(640, 360, 4);
        // Works on a copy made by a JSON round trip, so edits here leave the caller's project
        // untouched until saved.
        this.project = StructureProject.fromJson(project.toJson());
    }

    /** Left edge of the preview panel; at or past the canvas width no preview is shown. */
    protected abstract int previewX();

    protected int previewY() {
        return TOP;
    }

    protected int previewBottom() {
        return height() - 4;
    }

    /**
     * How the pattern cutouts are rendered into the preview: null means the page has no cutout
     * preview, true means red-marked.
     */
    @Nullable
    protected Boolean cutoutsRed() {
        // Default false: cutouts are baked in unmarked.
        return false;
    }

    /**
     * Width reserved for the header's right side when sizing the title.
     */
    protected int headerRightWidth() {
        return SAVE_W;
    }

    /** Builds the page-specific fields and body. */
    protected abstract void buildFields(KineticUi ui);

    /** Validates and sends the new settings — called by the header save button. */
    protected abstract void save();

    @Override
    protected final void build(KineticUi ui) {
        ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
            .onClick(this::close).build();
        saveButton = ui().button(width() - 4 - SAVE_W, 4, SAVE_W)
            .text(KineticI18n.translatable("gui.realmcontrol.worldgen.worldgen.save_all"))
            .onClick(this::save).build();

        buildFields(ui);

        if (previewX() < width()) {
            // A rebuild replaces the view; keeping the old camera stops the preview from snapping
            // back to its default angle, and the old view is released.
            if (preview != null) {
                camera = preview.cameraState();
                preview.release();
            }
            preview = ui.add(new KineticStructureView(previewX(), previewY(), width() - 4 - previewX(),
                previewBottom() - previewY()));
            if (camera != null) preview.restoreCamera(camera);
            preview.setLoading(0f);
            previewListener = new StructurePreviewClient.Listener() {
                @Override public void progress(float share) {
                    // Loading progress is shown only until the first snapshot is in, so later
                    // progress does not cover a shown preview.
                    if (preview != null && preview.snapshot() == null) preview.setLoading(share);
                }
                @Override public void finished(StructurePreviewClient.Result result) {
                    previewResult = result;
                    refreshPreview();
                }
                @Override public void failed(Component reason) {
                    if (preview != null) preview.setMessage(reason);
                }
            };
            // The preview is keyed by project id and block revision.
            StructurePreviewClient.request(ProjectPreview.PREFIX + project.id, project.blockRevision, previewListener);
        }
        // Detail is asked for only once; once cutouts are set, rebuilds reuse them.
        if (cutouts == null) {
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.DETAIL, project.id, "");
        }
    }

    /** Preview of the real blocks under the pattern cutouts (null until the base tile build arrives). */
    @Nullable
    protected KineticBlockSnapshot baseSnapshot() {
        return previewResult == null ? null : previewResult.snapshot();
    }

    /** Re-cuts the preview after a pattern edit; off-thread, request-id guarded. */
    protected void refreshPreview() {
        // The counter is bumped before the early returns, so any older async cut still in flight
        // is dropped even when this call sets the snapshot directly.
        int request = ++previewRequest;
        StructurePreviewClient.Result result = previewResult;
        if (result == null || preview == null) return;
        Boolean red = cutoutsRed();
        Cutouts current = cutouts;
        // With no cutout mode, no cutouts yet or an empty set, the uncut base snapshot is shown as
        // is.
        if (red == null || current == null || current.isEmpty()) {
            preview.setSnapshot(result.snapshot());
            return;
        }
        // The async task works on a copy, so later edits to cutouts cannot change it mid-run.
        Cutouts copy = current.copy();
        CompletableFuture.supplyAsync(() -> CutoutSnapshots.apply(result.snapshot(), copy, red))
            .thenAccept(snapshot -> KineticClientRuntime.execute(() -> {
                if (request == previewRequest && preview != null) preview.setSnapshot(snapshot);
            }));
    }

    @Override
    public void detailArrived(StructureProject arrived, Cutouts arrivedCutouts) {
        // Detail replies for other projects are ignored.
        if (!arrived.id.equals(project.id)) return;
        cutouts = arrivedCutouts;
        cutoutsArrived();
        refreshPreview();
    }

    /** Page hook for a fresh cutout set (counts, summaries). */
    protected void cutoutsArrived() {
    }

    @Override
    protected void onRemoved() {
        // Invalidates pending async cuts before the view is released.
        previewRequest++;
        if (previewListener != null) StructurePreviewClient.cancel(previewListener);
        if (preview != null) {
            camera = preview.cameraState();
            preview.release();
            preview = null;
        }
        super.onRemoved();
    }

    @Override
    protected boolean onKeyPress(KeyInput input) {
        // Arrow keys pan the preview only while no control has focus, so text fields keep their
        // cursor keys.
        return focusedControl() == null && preview != null && preview.panWithArrow(input);
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        // Both rail widths (back + this page's right-side buttons); title centered in the margin
        // between them so it never grows under a button.
        int leftReserve = width() / 2 - 4 - 40 - 4;
        // The right reserve grows with headerRightWidth, for pages with more header buttons than
        // Save.
        int rightReserve = width() - 4 - headerRightWidth() - 4 - width() / 2;
        int titleRoom = Math.max(1, Math.min(leftReserve, rightReserve) * 2);
        Component title = KineticI18n.translatable("gui.realmcontrol.structure.page_title",
            project.name, title());
        g.scrollingTextCentered(title, width() / 2, 8, titleRoom, 0xFFFFAA00, false);
    }
}
