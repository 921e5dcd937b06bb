/*
 * Shows the client's cached loot-table ids in a scrolling list and hands the chosen id to the
 * onApply callback before navigating back. A trimmed, lowercased search term and a chests-only or
 * all dropdown narrow the list. build asks the server for the ids when EditorClient has none yet,
 * and lootTablesArrived reruns refresh once they come, so the list first shows the loading text
 * and then fills. The chosen field is shared between the page and its inner list: a left click
 * sets it, the row renderer outlines it, refresh scrolls to it, and Apply or a double click passes
 * it on.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * Loot-table picker. The table list is requested when it isn't known yet; search and a filter (chests by default)
 * narrow it. Double-clicking a row applies it.
 */
public final class LootTablePickerPage extends KineticPage implements EditorClient.Listener {
    private static final int LIST_X = 4;
    private static final int LIST_Y = 46;
    private static final int ROW_HEIGHT = 16;

    private final Consumer<String> onApply;
    /**
     * Current selection, never null; empty means nothing is chosen, and apply then does nothing.
     */
    private String chosen;
    private String search = "";
    private String filter = "chests";
    private TableList list;
    /**
     * nanoTime of the last row click, paired with lastClickIndex (-1 before any click) to detect a
     * double click on the same row.
     */
    private long lastClick;
    private int lastClickIndex = -1;

    public LootTablePickerPage(String initial, Consumer<String> onApply) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.loot.picker.title"));
        useCanvas(640, 360, 4);
        this.chosen = initial == null ? "" : initial;
        this.onApply = onApply;
        // An initial id without chests/ would be hidden by the default filter, so such a picker
        // opens on all instead.
        if (!chosen.isEmpty() && !chosen.contains("chests/")) this.filter = "all";
    }

    @Override
    protected void build(KineticUi ui) {
        // A null list means the ids were never received; the reply arrives later through
        // lootTablesArrived.
        if (EditorClient.lootTables() == null) {
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.LOOT_TABLES, "", "");
        }
        ui().button(LIST_X, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
            .onClick(this::navigateBack).build();
        ui().button(width() - LIST_X - 48, 4, 48)
            .text(KineticI18n.translatable("gui.realmcontrol.structure.biomes.apply"))
            .onClick(this::apply).build();

        int filterW = 120;
        int listW = width() - 8;
        KineticTextField searchField = ui().textField(LIST_X, 28, listW - filterW - 4)
            .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.loot.picker.search")).build();
        searchField.setTextValue(search);
        searchField.onTextChange(value -> {
            // The term is matched as a substring against ids as they are, without changing the
            // ids' case.
            this.search = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            refresh();
        });
        ui().dropdown(LIST_X + listW - filterW, 28, filterW, List.of(
                new KineticDropdown.Option("chests", KineticI18n.translatable("gui.realmcontrol.structure.loot.picker.chests")),
                new KineticDropdown.Option("all", KineticI18n.translatable("gui.realmcontrol.structure.loot.picker.all"))))
            .selected(filter).onChange(value -> { this.filter = value; refresh(); }).build();

        list = ui.add(new TableList(LIST_X, 48, listW, height() - LIST_Y - 6));
        refresh();
    }

    private void refresh() {
        // Widget callbacks or lootTablesArrived can reach refresh before build has created the
        // list, so nothing happens until then.
        if (list == null) return;
        List<String> ids = new ArrayList<>();
        List<String> all = EditorClient.lootTables();
        if (all != null) {
            for (String id : all) {
                // The chests filter keeps only ids containing chests/, and a blank search keeps
                // every id the filter allows.
                if (filter.equals("chests") && !id.contains("chests/")) continue;
                if (!search.isEmpty() && !id.contains(search)) continue;
                ids.add(id);
            }
        }
        list.setItems(ids);
        // A chosen id that the filter or search hides stays chosen; it is only scrolled to when it
        // is still listed.
        int index = ids.indexOf(chosen);
        if (index >= 0) list.scrollTo(index);
    }

    private void apply() {
        if (chosen.isEmpty()) return;
        onApply.accept(chosen);
        navigateBack();
    }

    @Override
    public void lootTablesArrived(List<String> ids) {
        refresh();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, LIST_X, 24, width() - 8);
        KineticTheme.surface(g, LIST_X, LIST_Y, width() - 8, height() - LIST_Y - 4, KineticTheme.Surface.PANEL_ALT);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        // Keeps the centred title clear of both buttons by taking twice the smaller gap between
        // the centre and the back button (ends at 44) or the apply button (starts at width - 52,
        // less 4 spacing); at width 640 the gaps are 272 and 264, giving 528. Math.max keeps the
        // room at least 1 on narrow pages.
        int margin = width() / 2 - LIST_X - 44;
        int titleRoom = Math.max(1, 2 * Math.min(margin, width() - LIST_X - 48 - LIST_X - (width() / 2)));
        Component title = list == null ? title()
            : KineticI18n.translatable("gui.realmcontrol.structure.loot.picker.count", title(), list.items().size());
        g.scrollingTextCentered(title, width() / 2, 8, titleRoom, 0xFFFFAA00, false);
    }

    private final class TableList extends KineticRowList<String> {
        TableList(int x, int y, int w, int h) {
            super(x, y, w, h, ROW_HEIGHT);
        }

        @Override
        protected void renderRow(KineticGraphics g, String id, int index, int x, int y, int w, int h,
                                 boolean hovered, boolean selected) {
            if (id.equals(chosen)) KineticTheme.stateOutline(g, x, y, w, h, true, false, false);
            else if (hovered) KineticTheme.stateOutline(g, x, y, w, h, false, true, false);
            g.scrollingText(Component.literal(id), x + 4, y + (h - g.lineHeight()) / 2 + 1, w - 8, 0xFFFFFFFF, false);
        }

        @Override
        protected boolean onRowClick(String id, int index, MouseInput input) {
            // Returning false leaves non-left clicks unhandled, so they change neither the
            // selection nor the double-click state.
            if (!input.isLeft()) return false;
            chosen = id;
            long now = System.nanoTime();
            // A second left click on the same row within 350 ms (350,000,000 ns) counts as a
            // double click.
            boolean doubleClick = index == lastClickIndex && now - lastClick < 350_000_000L;
            lastClickIndex = index;
            // Clearing the time after a double click means a third quick click starts a new pair
            // instead of applying again.
            lastClick = doubleClick ? 0 : now;
            if (doubleClick) {
                playClickSound();
                LootTablePickerPage.this.apply();
            }
            return true;
        }

        @Override
        protected Component emptyText() {
            // While the ids are unknown an empty list means loading; once known it means nothing
            // matched.
            return KineticI18n.translatable(EditorClient.lootTables() == null
                ? "gui.realmcontrol.structure.loot.picker.loading"
                : "gui.realmcontrol.structure.loot.picker.none");
        }
    }
}
