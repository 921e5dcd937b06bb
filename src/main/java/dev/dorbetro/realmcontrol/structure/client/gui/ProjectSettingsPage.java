/*
 * Edits a project's name, embed depth, air mode and ignored block list, with read-only scan facts
 * above the form and the inherited live preview from x 336 to the right. buildFields seeds every
 * widget from the page's own copy of the project. save writes the widget values back into that
 * copy and sends it through StructureEditorNetwork.save. Labels are drawn in renderForeground
 * rather than built as widgets, so their y positions must track the field rows.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain project fields: name/embed/air/ignore fields plus the read-only facts, with the preview
 * panel on the right.
 */
public final class ProjectSettingsPage extends ProjectPage {
    /**
     * ROW_GAP must match the label step in renderForeground, or labels drift away from their
     * fields.
     */
    private static final int LABEL_X = 12, FIELD_X = 140, FIELD_W = 180, ROW_GAP = 22;
    /** Preview panel's left edge (the columns above span to it). */
    private static final int PREVIEW_X = 336;

    private KineticTextField nameField;
    private KineticNumberField embedField;
    private KineticDropdown airDropdown;
    private KineticTextField ignoreField;

    public ProjectSettingsPage(StructureProject project) {
        super("gui.realmcontrol.structure.settings.title", project);
    }

    @Override
    protected int previewX() {
        return PREVIEW_X;
    }

    @Override
    protected void buildFields(KineticUi ui) {
        // Fields start at 84, below the four fact lines at 30, 42, 54 and 66.
        int y = TOP + 54;
        nameField = ui().textField(FIELD_X, y, FIELD_W).build();
        nameField.limitTextLength(64);
        nameField.setTextValue(project.name);
        nameField.setDefaultText(project.name);

        y += ROW_GAP;
        // A structure 10 blocks tall allows 0..9. A height of 0 or 1 gives 0..0 through Math.max.
        embedField = ui().numberField(FIELD_X, y, FIELD_W, NumberType.INT)
            // Embed depth stays below the structure's height.
            .range(0, Math.max(0, project.size[1] - 1))
            .value(project.embed)
            .defaultValue(project.embed).build();
        embedField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.settings.embed.tooltip"));

        y += ROW_GAP;
        List<KineticDropdown.Option> airOptions = new ArrayList<>();
        // Each option's value is the mode string, which save copies into project.air through
        // selectedValue().
        for (String mode : List.of("auto", "keep", "none")) {
            airOptions.add(new KineticDropdown.Option(mode,
                KineticI18n.translatable("gui.realmcontrol.structure.settings.air." + mode),
                KineticI18n.translatable("gui.realmcontrol.structure.settings.air." + mode + ".tooltip")));
        }
        airDropdown = ui().dropdown(FIELD_X, y, FIELD_W, airOptions).selected(project.air).build();

        y += ROW_GAP;
        ignoreField = ui().textField(FIELD_X, y, FIELD_W).build();
        ignoreField.limitTextLength(2048);
        // Shown as a comma-separated list; save splits it the same way, so an unchanged field
        // round-trips.
        ignoreField.setTextValue(String.join(", ", project.ignoreBlocks));
        ignoreField.setDefaultText(String.join(", ", project.ignoreBlocks));
        ignoreField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.settings.ignore.tooltip"));
    }

    @Override
    protected void save() {
        // Blank names fall back to the id. This runs before the embed check, so a failed save has
        // already changed the name on this page's copy but sent nothing.
        project.name = nameField.textValue().isBlank() ? project.id : nameField.textValue().trim();
        Integer embed = embedField.getIntValue();
        // A null value means the field does not hold a usable int; the save stops there.
        if (embed == null) {
            embedField.flashValidationError();
            return;
        }
        project.embed = embed;
        project.air = airDropdown.selectedValue();
        List<String> ignore = new ArrayList<>();
        // Splits on any run of commas, full-width commas or whitespace, so "a, b  c" gives [a, b,
        // c]. A leading separator yields an empty first piece, which the filter drops.
        Arrays.stream(ignoreField.textValue().split("[,，\\s]+"))
            .map(String::trim).filter(id -> !id.isEmpty()).forEach(ignore::add);
        project.ignoreBlocks = ignore;
        StructureEditorNetwork.save(project, null);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        super.renderForeground(g, mx, my, pt);
        int w = PREVIEW_X - LABEL_X - 8;
        int y = TOP;
        // Read-only facts about the scanned region.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.settings.id", project.id),
            LABEL_X, y, w, 0xFFFFFFFF, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.facts.origin",
                GenerationPage.dimensionName(project.dimension),
                project.origin[0], project.origin[1], project.origin[2]),
            LABEL_X, y + 12, w, 0xFFCCCCCC, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.facts.size",
                project.size[0], project.size[1], project.size[2],
                KineticI18n.translatable("gui.realmcontrol.structure.tier." + project.tier())),
            LABEL_X, y + 24, w, 0xFFCCCCCC, false);
        // The scanned tile count is the product of tiles along x and z.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.settings.scanned",
                project.createdVersion, project.tilesX() * project.tilesZ(), project.tileSize),
            LABEL_X, y + 36, w, 0xFFCCCCCC, false);
        // Starts 4 below each field's y (84 + 4), so label text lines up with the field rows at
        // the same ROW_GAP step.
        int labelY = TOP + 58;
        for (String key : List.of("name", "embed", "air", "ignore")) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.settings." + key),
                LABEL_X, labelY, FIELD_X - LABEL_X - 8, 0xFFFFFFFF, false);
            labelY += ROW_GAP;
        }
        // After four rows, labelY is 176, so the help text starts at 182, under the last field.
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.settings.help"),
            LABEL_X, labelY + 6, w, 0xFF9AA4B2);
    }
}
