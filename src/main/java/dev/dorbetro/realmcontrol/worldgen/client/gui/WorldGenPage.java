/*
 * Shows a sorted, searchable list of structure ids beside a side panel where a chosen id and
 * variant number drive a preview, and sends import or place requests to the server. The search
 * field and row clicks set the shared search and chosen fields. refresh then filters the list, and
 * updateButtons enables both buttons only while an id is chosen and the variant field parses.
 * requestPreview clears the view and passes one listener to the preview client, whose callbacks
 * fill previewInfo and the view; the foreground then prints size, pieces and missing blocks from
 * that info. Removing the page cancels the listener and releases the view.
 */
package dev.dorbetro.realmcontrol.worldgen.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticTexture;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.client.search.KineticSearch;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.PlacementProjection;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructureThumbnailClient;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * The structure catalog: the registered structure ids with a search field and a thumbnail per row.
 * The chosen structure's variant is previewed in the side panel with its size, pieces and missing
 * blocks. It is imported as a new draft project, or placed in the world through a placement
 * projection once the server has sent the draft back.
 */
public final class WorldGenPage extends KineticPage {
    /**
     * Prefix for this page's translation keys; each key appends a suffix such as title, search or
     * count.
     */
    private static final String TEXT = "gui.realmcontrol.worldgen.catalog.";
    private static final int LIST_X = 4;
    private static final int LIST_Y = 46;
    private static final int LIST_W = 380;
    /**
     * The side panel starts 8 pixels right of the list: 4 + 380 + 8 = 392.
     */
    private static final int SIDE_X = LIST_X + LIST_W + 8;
    private static final int ROW_HEIGHT = 34;
    private static final int THUMBNAIL = 28;
    /**
     * 46 + 104 = 150, below the name, variant field, buttons and help text, which sit between
     * LIST_Y + 2 and LIST_Y + 70.
     */
    private static final int PREVIEW_Y = LIST_Y + 104;
    /** The highest variant the server imports. */
    private static final int MAX_VARIANT = 8191;

    /**
     * Sorted, deduplicated, unmodifiable copy of the ids given; filtering builds new lists from it
     * and never changes it.
     */
    private final List<String> structureIds;
    /**
     * Trimmed search text; when it is empty, the filter keeps every id.
     */
    private String search = "";
    /**
     * Set by a left click and null until then, which keeps both buttons disabled and skips preview
     * requests; a search that hides its row does not clear it.
     */
    @Nullable private String chosen;
    private StructureList list;
    private KineticNumberField variantField;
    private KineticButton importButton;
    private KineticButton placeButton;
    private KineticStructureView preview;
    /**
     * Reset to null at each request, so the foreground stops showing the old size and missing
     * blocks until finished delivers new info.
     */
    @Nullable private WorldGenNetwork.StructurePreviewInfoPacket previewInfo;
    /**
     * A single instance for the page's lifetime, so onRemoved can cancel the very object every
     * request passed.
     */
    private final StructurePreviewClient.Listener previewListener = new StructurePreviewClient.Listener() {
        @Override public void progress(float share) {
            // Progress shows only while the view holds no snapshot; requestPreview clears the
            // snapshot first, so the bar reappears for each new request.
            if (preview != null && preview.snapshot() == null) preview.setLoading(share);
        }

        // onRemoved nulls preview, so a callback arriving afterwards only updates previewInfo.
        @Override public void finished(StructurePreviewClient.Result result) {
            previewInfo = result.info();
            if (preview != null) preview.setSnapshot(result.snapshot());
        }

        @Override public void failed(Component reason) {
            if (preview != null) preview.setMessage(reason);
        }
    };

    public WorldGenPage(List<String> structureIds) {
        super(KineticI18n.translatable(TEXT + "title"));
        useCanvas(640, 360, 4);
        this.structureIds = structureIds.stream().sorted().distinct().toList();
    }

    @Override
    protected void build(KineticUi ui) {
        ui.button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
                .onClick(this::close).build();
        KineticTextField searchField = ui.textField(LIST_X, 28, LIST_W)
                .placeholder(KineticI18n.translatable(TEXT + "search")).build();
        searchField.setTextValue(search);
        // Every keystroke refilters the whole id list; null text counts as empty.
        searchField.onTextChange(value -> {
            search = value == null ? "" : value.trim();
            refresh();
        });
        // Starts 2 pixels below the background surface's top and ends at the same bottom edge,
        // height() - 4.
        list = ui.add(new StructureList(LIST_X, LIST_Y + 2, LIST_W, height() - LIST_Y - 6));

        // The side panel runs up to 4 pixels before the right edge; for a width of 640 that is 640
        // - 4 - 392 = 244.
        int sideW = width() - 4 - SIDE_X;
        variantField = ui.numberField(SIDE_X, LIST_Y + 16, 80, NumberType.INT)
                .range(0, MAX_VARIANT).value(0).defaultValue(0)
                .tooltip(KineticI18n.translatable(TEXT + "variant.tooltip"))
                .onChange(value -> {
                    updateButtons();
                    // Text that does not parse gives a null value: the buttons turn off and no
                    // request is sent, so the last preview stays.
                    if (variantField.getIntValue() != null) requestPreview();
                }).build();
        // (244 - 4) / 2 = 120 for import; place takes sideW - buttonW - 4, so an odd width such as
        // 245 gives it the extra pixel (121).
        int buttonW = (sideW - 4) / 2;
        importButton = ui.button(SIDE_X, LIST_Y + 42, buttonW).text(KineticI18n.translatable(TEXT + "import"))
                .tooltip(KineticI18n.translatable(TEXT + "import.tooltip"))
                .onClick(() -> use(false)).build();
        placeButton = ui.button(SIDE_X + buttonW + 4, LIST_Y + 42, sideW - buttonW - 4)
                .text(KineticI18n.translatable(TEXT + "place"))
                .tooltip(KineticI18n.translatable(TEXT + "place.tooltip"))
                .onClick(() -> use(true)).build();
        // Leaves 30 pixels at the bottom for the info line at height() - 26 and the missing-blocks
        // line at height() - 14.
        preview = ui.add(new KineticStructureView(SIDE_X, PREVIEW_Y, sideW, height() - PREVIEW_Y - 30));
        // These run after every widget exists, so their null guards pass here.
        refresh();
        requestPreview();
    }

    /** Asks for the preview of the chosen structure's variant; the listener shows it as it arrives. */
    private void requestPreview() {
        Integer variant = variantField.getIntValue();
        // Cleared before the guards, so even a skipped request hides the old info.
        previewInfo = null;
        // The variant field can report a change before build has created the view.
        if (preview == null || chosen == null || variant == null) return;
        // Clearing the snapshot comes before setLoading, because the listener's progress only
        // draws while no snapshot is held.
        preview.setSnapshot(null);
        preview.resetView();
        preview.setMessage(null);
        preview.setLoading(0.0F);
        StructurePreviewClient.request(chosen, variant, previewListener);
    }

    private void refresh() {
        // The search field can report its text before build has created the list.
        if (list == null) return;
        list.setItems(structureIds.stream()
                .filter(id -> search.isEmpty() || KineticSearch.prepare(id).matches(search))
                .toList());
        updateButtons();
    }

    private void updateButtons() {
        // The buttons are created after the variant field, which can report a change first.
        if (placeButton == null) return;
        // Null means the field text does not parse as an int in 0 to MAX_VARIANT.
        boolean ready = chosen != null && variantField.getIntValue() != null;
        importButton.setEnabled(ready);
        placeButton.setEnabled(ready);
    }

    /** Asks the server to import the chosen variant as a draft, or to prepare it for placing. */
    private void use(boolean place) {
        Integer variant = variantField.getIntValue();
        if (chosen == null) return;
        // With no chosen id the click is ignored silently; a bad variant flashes the field
        // instead.
        if (variant == null) {
            variantField.flashValidationError();
            return;
        }
        // The same call serves both buttons: place false asks for an import, true for a placement
        // draft.
        StructureEditorNetwork.useLayout(chosen, variant, place);
    }

    /** The server's draft for a placement asked for here: the player places it through a projection. */
    public void showRequestedPlacement(StructureProject project) {
        // The page keeps no reference to the draft; the projection carries the placement from
        // here.
        PlacementProjection.start(project);
    }

    @Override
    protected void onRemoved() {
        // The listener is cancelled before the view is released, and the field is nulled so any
        // later callback skips it.
        StructurePreviewClient.cancel(previewListener);
        StructureThumbnailClient.stop();
        if (preview != null) preview.release();
        preview = null;
        super.onRemoved();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
        KineticTheme.surface(g, LIST_X, LIST_Y, LIST_W, height() - LIST_Y - 4, KineticTheme.Surface.PANEL_ALT);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        // Before build there is no list, so only the title shows; afterwards the count is the
        // number of filtered rows, not of all ids.
        g.scrollingTextCentered(list == null ? title() : KineticI18n.translatable(TEXT + "count", title(),
                list.items().size()), width() / 2, 8, width() - 104, 0xFFFFAA00, false);
        // Sends one request for the thumbnails the visible rows asked for while drawing.
        StructureThumbnailClient.flush();
        // Same width as in build, so text lines up with the widgets.
        int sideW = width() - 4 - SIDE_X;
        g.scrollingText(chosen == null ? KineticI18n.translatable(TEXT + "none_chosen") : Component.literal(chosen),
                SIDE_X, LIST_Y + 2, sideW, chosen == null ? KineticTheme.current().mutedText() : 0xFFFFFFFF, false);
        g.scrollingText(KineticI18n.translatable(TEXT + "variant"), SIDE_X + 88, LIST_Y + 22, sideW - 88,
                KineticTheme.current().text(), false);
        g.wrappedText(KineticI18n.translatable(TEXT + "help"), SIDE_X, LIST_Y + 70, sideW,
                KineticTheme.current().mutedText());
        // No size or missing line until a preview has finished.
        if (previewInfo == null) return;
        WorldGenNetwork.StructurePreviewInfoPacket info = previewInfo;
        // Size renders as, for example, 12×9×15, followed by the piece count.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.worldgen.preview.info", info.sizeX() + "×"
                + info.sizeY() + "×" + info.sizeZ(), info.pieces()), SIDE_X, height() - 26, sideW,
                KineticTheme.current().text(), false);
        if (info.missing().isEmpty()) return;
        // Each entry becomes id ×count, joined with 、, e.g. a ×3、b ×1.
        String missing = info.missing().entrySet().stream()
                .map(entry -> entry.getKey() + " ×" + entry.getValue())
                .collect(Collectors.joining("、"));
        // Red, on the last line, below the size line.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.worldgen.preview.missing", missing),
                SIDE_X, height() - 14, sideW, 0xFFFF5555, false);
    }

    /** The filtered structure ids; a left click chooses one. */
    private final class StructureList extends KineticRowList<String> {
        StructureList(int x, int y, int width, int height) {
            super(x, y, width, height, ROW_HEIGHT);
        }

        @Override
        protected void renderRow(KineticGraphics g, String id, int index, int x, int y, int width, int height,
                boolean hovered, boolean selected) {
            // The chosen id keeps its outline even while hovered; hovering only outlines other
            // rows.
            if (id.equals(chosen)) KineticTheme.stateOutline(g, x, y, width, height, true, false, false);
            else if (hovered) KineticTheme.stateOutline(g, x, y, width, height, false, true, false);
            int thumbX = x + 3;
            // Centers the 28-pixel square in the 34-pixel row: (34 - 28) / 2 = 3.
            int thumbY = y + (height - THUMBNAIL) / 2;
            // Asking for a thumbnail while drawing queues it for the next flush.
            KineticTexture thumbnail = StructureThumbnailClient.get(id);
            if (thumbnail != null) {
                g.texture(thumbnail, thumbX, thumbY, THUMBNAIL, THUMBNAIL,
                        0.0F, 0.0F, thumbnail.textureWidth(), thumbnail.textureHeight());
            } else {
                g.fill(thumbX, thumbY, thumbX + THUMBNAIL, thumbY + THUMBNAIL, 0x22FFFFFF);
                // The server has no picture for this structure: the square stays empty.
                if (!StructureThumbnailClient.none(id)) {
                    // The ellipsis marks a thumbnail that is still pending.
                    g.scrollingTextCentered(Component.literal("…"), thumbX + THUMBNAIL / 2,
                            thumbY + (THUMBNAIL - g.lineHeight()) / 2, THUMBNAIL, 0xFF888888, false);
                }
            }
            // Text begins at x + 3 + 28 + 6 = x + 37 and scrolls within what is left of the row
            // minus a 4-pixel margin.
            int textX = thumbX + THUMBNAIL + 6;
            g.scrollingText(Component.literal(id), textX, y + (height - g.lineHeight()) / 2 + 1,
                    x + width - 4 - textX, 0xFFFFFFFF, false);
        }

        @Override
        protected boolean onRowClick(String id, int index, MouseInput input) {
            // Returning false leaves other buttons to whatever handles them; chosen stays
            // unchanged.
            if (!input.isLeft()) return false;
            chosen = id;
            updateButtons();
            requestPreview();
            return true;
        }

        @Override
        protected Component emptyText() {
            return KineticI18n.translatable(TEXT + "none");
        }
    }
}
