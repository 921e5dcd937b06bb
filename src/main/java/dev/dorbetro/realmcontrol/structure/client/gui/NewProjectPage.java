/*
 * Lets the player name a structure project made from the client's current selection and sends a
 * create request for it. While the player types a name, the page derives a unique namespaced id
 * from it, until the player edits the id field directly. Both text listeners call updateStart,
 * which enables Start only when the selection reports no problem, the id passes
 * StructureProject.validId and no listed project uses that id. The foreground shows the
 * selection's stats as a row of tiles, then its problem or a tier hint, then help text. Name, id
 * and idEdited live in fields, so rebuilt widgets are reseeded with what was typed.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.Selection;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Names a new project from the current selection and asks the server to create it.
 */
public final class NewProjectPage extends KineticPage {
    /**
     * Field rows start at ROW_Y and step down by ROW_GAP. Labels sit at LABEL_X and fields at
     * FIELD_X, with FIELD_W wide fields, so the id-taken warning starts at 120 + 260 + 8 = 388.
     */
    private static final int LABEL_X = 12, FIELD_X = 120, FIELD_W = 260, ROW_Y = 36, ROW_GAP = 22;
    private final StructureEditorPage parent;
    private KineticTextField nameField;
    private KineticTextField idField;
    /** Width of each stat tile, one per column. */
    private static final int[] TILE_W = {80, 70, 50, 50, 110, 110};
    private KineticButton startButton;
    private String name = "";
    private String id = "";
    /**
     * Set once the player types in the id field, so later name changes stop overwriting a
     * hand-picked id.
     */
    private boolean idEdited;

    public NewProjectPage(StructureEditorPage parent) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.new.title"));
        useCanvas(640, 360, 4);
        this.parent = parent;
        // Computed before build() runs so the id field can be seeded with it, for example
        // "realmcontrol:structure", or "realmcontrol:structure_2" if that is taken.
        id = freeId("structure");
    }

    @Override
    protected void build(KineticUi ui) {
        ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
            .onClick(this::navigateBack).build();

        int startW = 64;
        startButton = ui().button(width() - 4 - startW, 4, startW)
            .text(KineticI18n.translatable("gui.realmcontrol.structure.new.start"))
            .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.new.start.tooltip"))
            .onClick(this::start).build();

        nameField = ui().textField(FIELD_X, ROW_Y, FIELD_W)
            .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.new.name.placeholder"))
            .build();
        nameField.limitTextLength(64);
        nameField.setTextValue(name);
        // Null text is stored as "" so slug() and isBlank() in start() never see null.
        nameField.onTextChange(value -> {
            name = value == null ? "" : value;
            // The name field is built before idField, so this listener can run while idField is
            // still null.
            if (!idEdited && idField != null) {
                String slug = slug(name);
                // A name with no ASCII letters, digits or underscores, such as "!!!", slugs to "",
                // and the previous id is kept.
                if (!slug.isEmpty()) {
                    id = freeId(slug);
                    idField.setTextValue(id);
                    idField.setDefaultText(id);
                    // If setTextValue runs the id field's change listener, that listener sets
                    // idEdited; resetting it here keeps an automatic update from counting as a
                    // user edit.
                    idEdited = false;
                }
            }
            updateStart();
        });

        idField = ui().textField(FIELD_X, ROW_Y + ROW_GAP, FIELD_W)
            .placeholder(Component.literal("realmcontrol:my_house"))
            .build();
        idField.limitTextLength(160);
        idField.setTextValue(id);
        idField.setDefaultText(id);
        idField.setValidator(StructureProject::validId);
        idField.onTextChange(value -> {
            // Only the stored id is trimmed and lowercased; the text shown in the field is left as
            // typed.
            id = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            idEdited = true;
            updateStart();
        });
        idField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.new.id.tooltip"));

        updateStart();
    }

    private void updateStart() {
        // Skips calls made before build() has created the button.
        if (startButton == null) return;
        Selection.Box region = EditorClient.selection().region();
        // Start needs all three checks to pass. Selection changes are only picked up on the next
        // text change or rebuild.
        startButton.setEnabled(Selection.problem(region) == null && StructureProject.validId(id) && !taken(id));
    }

    private static boolean taken(String id) {
        // Exact, case-sensitive scan of the client's project list; ids typed into the field were
        // already lowercased in its listener.
        return EditorClient.projects().stream().anyMatch(entry -> entry.project().id.equals(id));
    }

    /**
     * Appends _2, _3 and so on until the id is unused. If "realmcontrol:house" and
     * "realmcontrol:house_2" exist, it returns "realmcontrol:house_3".
     */
    private static String freeId(String base) {
        String id = "realmcontrol:" + base;
        int n = 2;
        while (taken(id)) {
            id = "realmcontrol:" + base + "_" + n++;
        }
        return id;
    }

    /**
     * For example, "  My House!! " becomes "my house!!", then "my_house_", then "my_house". Runs
     * of other characters collapse to one underscore, and the result is capped at 48 characters.
     */
    private static String slug(String name) {
        String slug = name.trim().toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        return slug.length() > 48 ? slug.substring(0, 48) : slug;
    }

    private void start() {
        // A blank name falls back to the id as the display name. The page leaves at once, without
        // waiting for the server's reply.
        StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.CREATE, id,
            name.isBlank() ? id : name.trim());
        navigateBack();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        int buttonW = 64;
        // The title gets twice the smaller of its two half-widths. At width 640, the left side
        // gives 320 - 48 = 272 and the right side 640 - 76 - 320 = 244, so titleRoom is 488 and
        // the title stays clear of the back and start buttons.
        int titleRoom = Math.max(1, 2 * Math.min(width() / 2 - 48,
            width() - 4 - buttonW - 4 - width() / 2));
        g.scrollingTextCentered(KineticI18n.translatable("gui.realmcontrol.structure.new.title"),
            width() / 2, 8, titleRoom, 0xFFFFAA00, false);

        int labelW = FIELD_X - LABEL_X - 8;
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.new.name"),
            LABEL_X, ROW_Y + 4, labelW, 0xFFFFFFFF, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.new.id"),
            LABEL_X, ROW_Y + ROW_GAP + 4, labelW, 0xFFFFFFFF, false);
        // Drawn at the same 388 that follows the id field, using the rest of the canvas width: at
        // 640, 640 - 400 = 240.
        if (taken(id)) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.new.id_taken"),
                FIELD_X + FIELD_W + 8, ROW_Y + ROW_GAP + 4, width() - LABEL_X - FIELD_X - FIELD_W - 8,
                0xFFFF5555, false);
        }

        // One row below the id field: 36 + 44 + 6 = 86.
        int y = ROW_Y + ROW_GAP * 2 + 6;
        Selection selection = EditorClient.selection();
        Selection.Box region = selection.region();
        if (region == null) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.new.no_selection"),
                LABEL_X, y, width() - LABEL_X * 2, 0xFFCCCCCC, false);
            y += 14;
        } else {
            String problem = Selection.problem(region);
            String tier = StructureEditorPage.tierOf(region);
            // One stat tile per column, each sized to its value.
            String[] keys = {"size", "volume", "tier", "cutouts", "from", "to"};
            Component[] values = {
                Component.literal(region.sizeX() + "×" + region.sizeY() + "×" + region.sizeZ()),
                Component.literal(String.format(Locale.ROOT, "%,d", region.volume())),
                KineticI18n.translatable("gui.realmcontrol.structure.tier." + tier),
                Component.literal(String.valueOf(selection.cutouts.size())),
                Component.literal(region.min().getX() + ", " + region.min().getY() + ", " + region.min().getZ()),
                Component.literal(region.max().getX() + ", " + region.max().getY() + ", " + region.max().getZ())
            };
            int x = LABEL_X;
            // keys, values and TILE_W are indexed together, so all three must keep six entries.
            // Tiles are 2 apart; the last starts at 382 and ends at 492.
            for (int i = 0; i < keys.length; i++) {
                StructureEditorPage.statTile(g, x, y, TILE_W[i],
                    KineticI18n.translatable("gui.realmcontrol.structure.stat." + keys[i]), values[i],
                    i == 0 && problem != null ? 0xFFFF5555 : 0xFFFFFFFF);
                x += TILE_W[i] + 2;
            }
            y += 28;
            if (problem != null) {
                // problem is itself a translation key, given MAX_FOOTPRINT as its argument.
                g.scrollingText(KineticI18n.translatable(problem, Selection.MAX_FOOTPRINT),
                    LABEL_X, y, width() - LABEL_X * 2, 0xFFFF5555, false);
            } else {
                // The tier hint gets SMALL_LIMIT for the "small" tier and MEDIUM_LIMIT for any
                // other tier.
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.new.tier." + tier,
                        "small".equals(tier) ? StructureProject.SMALL_LIMIT : StructureProject.MEDIUM_LIMIT),
                    LABEL_X, y, width() - LABEL_X * 2, 0xFFCCCCCC, false);
            }
            y += 14;
        }
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.new.help"),
            LABEL_X, y, width() - LABEL_X * 2, 0xFF9AA4B2);
    }
}
