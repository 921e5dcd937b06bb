/*
 * Edits four per-level radius values in a centered modal and hands them back as a list of strings.
 * The constructor fills one text buffer per level from the initial list. build creates the number
 * fields from those buffers and keeps the buffers in sync through change callbacks. The apply
 * button validates every field before calling the callback, and renderBackground previews each
 * level's chunk coverage from the live field values at the panel position build last computed.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class BeaconRadiusEditor extends KineticPage {
    private static final int PANEL_W = 480;
    private static final int PANEL_H = 132;
    /**
     * FIELD_X and FIELD_W place the field column inside the panel; the first row sits ROW_Y below
     * the panel top and each later level is ROW_PITCH lower.
     */
    private static final int FIELD_X = 140, FIELD_W = 80, ROW_Y = 42, ROW_PITCH = 22;

    private static Component tr(String key, Object... args) {
        return KineticI18n.translatable("gui.realmcontrol.beacon.radii." + key, args);
    }
    private final List<String> initial;
    private final Consumer<List<String>> apply;
    /**
     * Text is kept per level outside the widgets, so values typed before a page rebuild are
     * written back into the new fields.
     */
    private final String[] radiusText = new String[4];
    private final KineticNumberField[] radiusFields = new KineticNumberField[4];
    private int panelX;
    private int panelY;

    private BeaconRadiusEditor(Component title, List<String> initial, Consumer<List<String>> apply) {
        super(title);
        this.initial = List.copyOf(initial);
        this.apply = apply;
        for (int level = 0; level < radiusText.length; level++) {
            // A short list repeats its last entry for the remaining levels, e.g. ["2","5"] becomes
            // "2","5","5","5"; an empty list starts every level at "-1".
            radiusText[level] = initial.isEmpty() ? "-1" : initial.get(Math.min(level, initial.size() - 1));
        }
        useCanvas(640, 360, 4);
    }

    public static void open(Component title, List<String> initial,
                            Consumer<List<String>> apply) {
        KineticGui.openChild(new BeaconRadiusEditor(title, initial, apply));
    }

    @Override
    protected void build(KineticUi ui) {
        // Recomputed on every build so the panel stays centered after a resize; renderBackground
        // reads these values, so it relies on build having run first.
        panelX = (width() - PANEL_W) / 2;
        panelY = (height() - PANEL_H) / 2;
        ui.button(panelX + 4, panelY + 4, 40)
                .text(KineticI18n.translatable("gui.realmcontrol.worldblock.config.back"))
                .onClick(this::close).build();
        ui.button(panelX + PANEL_W - 44, panelY + 4, 40)
                .text(KineticI18n.translatable("gui.realmcontrol.beacon.rules.apply"))
                .onClick(this::applyAndClose).build();

        for (int level = 0; level < radiusFields.length; level++) {
            // The lambda below needs an effectively final copy of the loop index.
            int index = level;
            radiusFields[level] = ui.numberField(panelX + FIELD_X, panelY + ROW_Y + level * ROW_PITCH, FIELD_W, NumberType.INT)
                    .label(tr("level", level + 1)).range(-1, 16).defaultValue(level)
                    .tooltip(tr("range"))
                    .onChange(value -> radiusText[index] = value).build();
            // Set after build so the field shows the buffered text rather than its default value.
            radiusFields[level].setTextValue(radiusText[level]);
        }
    }

    private void applyAndClose() {
        ArrayList<String> draft = new ArrayList<>();
        boolean valid = true;
        // Every field is checked rather than stopping at the first failure, so all bad fields
        // flash at once; nothing is applied while any value is null.
        for (KineticNumberField field : radiusFields) {
            Integer radius = field.getIntValue();
            if (radius == null) {
                field.flashValidationError();
                valid = false;
            } else {
                draft.add(Integer.toString(radius));
            }
        }
        if (!valid) return;
        // Keep any levels beyond the four fields this modal exposes,
        // so apply never truncates the config line.
        if (initial.size() > 4) draft.addAll(initial.subList(4, initial.size()));
        apply.accept(draft);
        close();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, panelX, panelY, PANEL_W, PANEL_H);
        g.scrollingTextCentered(title(), panelX + PANEL_W / 2, panelY + 8,
                PANEL_W - 96, KineticTheme.current().text(), false);
        KineticTheme.separator(g, panelX + 4, panelY + 24, PANEL_W - 8);
        g.scrollingText(tr("radius"), panelX + FIELD_X, panelY + ROW_Y - 13,
                FIELD_W, KineticTheme.current().mutedText(), false);
        g.scrollingText(tr("coverage"), panelX + FIELD_X + FIELD_W + 14, panelY + ROW_Y - 13,
                PANEL_W - FIELD_X - FIELD_W - 26, KineticTheme.current().mutedText(), false);
        for (int level = 0; level < radiusFields.length; level++) {
            int y = panelY + ROW_Y + 4 + level * ROW_PITCH;
            g.scrollingText(tr("level", level + 1), panelX + 16, y, 112,
                    KineticTheme.current().text(), false);
            Integer radius = radiusFields[level].getIntValue();
            // A null value reads as invalid and a negative radius as disabled; otherwise the
            // square side is 2r+1 chunks, e.g. radius 2 gives 5 by 5, which is 25 chunks.
            Component coverage = radius == null
                    ? tr("invalid")
                    : radius < 0 ? tr("disabled")
                    : tr("chunks", radius * 2 + 1, radius * 2 + 1,
                            (radius * 2 + 1) * (radius * 2 + 1));
            g.scrollingText(coverage, panelX + FIELD_X + FIELD_W + 14, y,
                    PANEL_W - FIELD_X - FIELD_W - 26, KineticTheme.current().text(), false);
        }
    }
}
