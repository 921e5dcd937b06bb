/*
 * Provides a full-page editor where the user picks an entity from a searchable grid and toggles
 * which codes block its spawns, with a BeaconSpawnRuleDraft holding the edits. The constructor
 * builds the entity list and a search index once. Each build recreates the widgets from the draft,
 * the current selection, the query and a saved scroll offset. Every edit changes the draft, saves
 * the grid scroll and rebuilds the page. Apply passes the draft's merged lines to the callback and
 * closes; back closes without calling it.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticEntityGrid;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.ToggleItem;
import dev.dorbetro.kineticcore.api.client.search.KineticSearch;
import dev.dorbetro.kineticcore.api.registry.KineticRegistries;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Grid editor for the per-entity beacon spawn block rules.
 */
public final class BeaconSpawnRuleEditor extends KineticPage {
    private static final String CODES = BeaconSpawnRuleDraft.CODES;
    private static final int GRID_X = 6;
    private static final int GRID_Y = 48;
    private static final int GRID_W = 316;
    private static final int GRID_H = 306;
    private static final int FORM_X = 334;
    private static final int FORM_W = 300;

    private static Component tr(String key, Object... args) {
        return KineticI18n.translatable("gui.realmcontrol.beacon.rules." + key, args);
    }

    private final BeaconSpawnRuleDraft draft;
    private final List<String> allEntities;
    /**
     * Search text is prepared once per id from the id plus its display name, so a query can match
     * either.
     */
    private final Map<String, KineticSearch.PreparedText> search = new LinkedHashMap<>();
    private final Consumer<List<String>> apply;
    private String selected;
    private String query = "";
    private int gridScroll;
    private KineticEntityGrid grid;
    private KineticTextField searchBox;

    private BeaconSpawnRuleEditor(Component title, List<String> initial,
                                  Consumer<List<String>> apply) {
        super(title);
        draft = new BeaconSpawnRuleDraft(initial);
        this.apply = apply;
        // Ids from the existing lines come first, so rules for unregistered or malformed ids are
        // listed too.
        allEntities = draft.entityIds(KineticRegistries.entityTypes().ids().stream()
                .map(Object::toString).toList());
        for (String id : allEntities) {
            search.put(id, KineticSearch.prepare(id + " " + entityName(id).getString()));
        }
        if (!allEntities.isEmpty()) selected = allEntities.get(0);
        useCanvas(640, 360, 4);
        // Delete is offered only while the selected id has a rule, the same condition that
        // removeSelected checks.
        bindDeleteAction(() -> selected != null && draft.hasRule(selected), this::removeSelected);
    }

    public static void open(Component title, List<String> initial,
                            Consumer<List<String>> apply) {
        KineticGui.openChild(new BeaconSpawnRuleEditor(title, initial, apply));
    }

    @Override
    protected void build(KineticUi ui) {
        ui.button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldblock.config.back"))
                .onClick(this::close).build();
        ui.button(596, 4, 40).text(tr("apply")).onClick(this::applyAndClose).build();
        // The enabled state is fixed at build time; each edit rebuilds the page, which refreshes
        // it.
        ui.button(536, 4, 56).text(tr("remove")).enabled(draft.hasRule(selected))
                .onClick(this::removeSelected).build();

        searchBox = ui.textField(GRID_X, 28, GRID_W).value(query).label(tr("search"))
                .placeholder(tr("search")).maxLength(256)
                .onChange(this::setQuery).build();

        grid = ui.add(new KineticEntityGrid(GRID_X, GRID_Y, GRID_W, GRID_H));
        refreshGrid();
        // Restores the offset saved before the last rebuild; setQuery resets it to zero.
        grid.setScrollOffset(gridScroll);
        grid.onClick((index, input) -> {
            if (input.isLeft()) selectRule(index);
        });

        // With no selection there is nothing to edit, so no toggles are built.
        if (selected == null) return;
        String codes = draft.codes(selected);
        ArrayList<ToggleItem> rows = new ArrayList<>();
        for (char code : CODES.toCharArray()) {
            Component label = Component.literal(code + " — ").append(tr("code." + Character.toLowerCase(code)));
            rows.add(new ToggleItem(label,
                    tr("code." + Character.toLowerCase(code) + ".tooltip"),
                    codes.indexOf(code) >= 0, !selected.isBlank()));
        }
        ui.toggleList(FORM_X, 70, FORM_W, 132, rows).textRows()
                .onToggle((index, checked) -> setBlockedCode(CODES.charAt(index), checked)).build();
    }

    private void refreshGrid() {
        ArrayList<KineticEntityGrid.Entry> entries = new ArrayList<>();
        for (String id : allEntities) {
            // Entries are filtered by the current query, so grid indexes refer to this filtered
            // list, not to allEntities.
            if (!search.get(id).matches(query)) continue;
            entries.add(new KineticEntityGrid.Entry(
                    id, ruleTooltip(id), draft.configured(id), id.equals(selected),
                    !knownEntity(id) || draft.invalid(id)));
        }
        grid.setItems(entries);
    }

    private void setQuery(String query) {
        if (this.query.equals(query)) return;
        this.query = query;
        gridScroll = 0;
        // grid is null until the first build creates it; a query set before then is used when
        // build calls refreshGrid.
        if (grid != null) {
            refreshGrid();
            grid.setScrollOffset(0);
        }
    }

    private void selectRule(int index) {
        // The index comes from the grid's filtered items, so it is checked against their size.
        if (index < 0 || index >= grid.items().size()) return;
        // Remember the scroll position so the rebuilt grid keeps its viewport.
        gridScroll = grid.scrollOffset();
        selected = grid.items().get(index).entityId();
        rebuild();
    }

    private void setBlockedCode(char code, boolean checked) {
        // Blank ids come from lines with an empty id and cannot be edited.
        if (selected == null || selected.isBlank()) return;
        draft.setBlocked(selected, code, checked);
        gridScroll = grid.scrollOffset();
        rebuild();
    }

    private void removeSelected() {
        // The remove button and the delete binding share this guard.
        if (selected == null || !draft.hasRule(selected)) return;
        gridScroll = grid.scrollOffset();
        draft.remove(selected);
        rebuild();
    }

    private void applyAndClose() {
        apply.accept(draft.lines());
        close();
    }

    private static boolean knownEntity(String id) {
        Identifier key = KineticResourceIds.tryParse(id);
        return key != null && KineticRegistries.entityTypes().contains(key);
    }

    private static Component entityName(String id) {
        Identifier key = KineticResourceIds.tryParse(id);
        EntityType<?> type = key != null && KineticRegistries.entityTypes().contains(key)
                ? KineticRegistries.entityTypes().get(key) : null;
        // Unknown entities fall back to the raw id, and a blank id falls back to a translated
        // label.
        return type == null
                ? (id.isBlank() ? tr("invalid_id") : Component.literal(id))
                : type.getDescription();
    }

    private Component ruleTooltip(String id) {
        MutableComponent tooltip = entityName(id).copy().withStyle(ChatFormatting.GOLD)
                .append(Component.literal("\n" + id).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("\n"))
                .append(tr("blocked").copy().withStyle(ChatFormatting.WHITE));
        // Always map the exact stored code field, not the normalized display:
        // invalid values such as Z must remain visible.
        String codeField = BeaconSpawnRuleDraft.ruleCodes(draft.storedCodes(id));
        // Known codes are listed from the normalized form: a stored field "aZ" gives codes "AZ",
        // so A is listed here and Z appears below under other codes.
        String codes = draft.codes(id);
        boolean hasKnownReason = false;
        for (char code : CODES.toCharArray()) {
            if (codes.indexOf(code) >= 0) {
                hasKnownReason = true;
                tooltip.append(Component.literal("\n" + code + " — ").withStyle(ChatFormatting.AQUA))
                        .append(tr("code." + Character.toLowerCase(code)).copy().withStyle(ChatFormatting.WHITE));
            }
        }
        // This happens when the normalized codes hold none of A to H, e.g. a stored field of only
        // "Z".
        if (!hasKnownReason) {
            tooltip.append(Component.literal("\n")).append(tr("none").copy().withStyle(ChatFormatting.GRAY));
        }
        StringBuilder unknown = new StringBuilder();
        for (char code : codeField.toCharArray()) {
            if (CODES.indexOf(Character.toUpperCase(code)) < 0) unknown.append(code);
        }
        // The blank check skips the line when the only unknown characters are whitespace.
        if (!unknown.toString().isBlank()) {
            tooltip.append(Component.literal("\n")).append(tr("other_codes", unknown.toString()).copy().withStyle(ChatFormatting.GRAY));
        }
        tooltip.append(Component.literal("\n"))
                .append(tr(draft.configured(id) ? "configured" : "default_rule").copy().withStyle(ChatFormatting.GREEN));
        // This is the same condition that marks the grid entry as a problem.
        if (!knownEntity(id) || draft.invalid(id)) {
            tooltip.append(Component.literal("\n")).append(tr("invalid_rule").copy().withStyle(ChatFormatting.RED));
        }
        return tooltip;
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
        KineticTheme.verticalSeparator(g, FORM_X - 8, 28, height() - 32);
        g.scrollingTextCentered(title(), 320, 8, 544, 0xFFFFAA00, false);
        // grid is created in build, so this draws correctly only after the page has been built.
        if (grid.items().isEmpty()) {
            g.wrappedText(tr("empty_list"), GRID_X + 8, GRID_Y + 8, GRID_W - 16,
                    KineticTheme.current().mutedText());
        }
        // Without a selection, only a prompt is drawn in the form area.
        if (selected == null) {
            g.wrappedText(tr("pick"), FORM_X, 40, FORM_W, KineticTheme.current().mutedText());
        } else {
            g.scrollingText(entityName(selected), FORM_X, 30, FORM_W,
                    KineticTheme.current().text(), false);
            g.scrollingText(Component.literal(selected), FORM_X, 42, FORM_W,
                    KineticTheme.current().mutedText(), false);
            g.scrollingText(tr("blocked"), FORM_X, 58, FORM_W,
                    KineticTheme.current().text(), false);
        }
    }
}
