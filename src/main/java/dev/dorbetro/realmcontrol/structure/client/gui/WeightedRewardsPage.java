/*
 * Edits a weighted loot table: a rolls range plus a list of item rewards, each with a weight and a
 * count range. All numbers are held as the raw text typed into the fields, so unfinished or
 * invalid input survives switching rows. Only apply parses and range-checks them through checked,
 * then hands a new WeightedLoot to the applied callback. The list's selection sets the shared
 * selected index, and syncSelection copies that row's text into the three right-hand fields, whose
 * change callbacks write edits straight back into the row.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.selector.KineticSelectors;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.publish.WeightedLoot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class WeightedRewardsPage extends KineticPage {
    private static final String PREFIX = "gui.realmcontrol.structure.loot.rewards.";
    private static final int LEFT = 8, TOP = 78, ROW = 25;

    /**
     * The item id and its resolved icon stay fixed, while the three numbers are editable strings.
     * An id that does not parse, or that names no registered item, gets an empty icon.
     */
    private static final class Reward {
        final String id;
        final ItemStack icon;
        String weight;
        String min;
        String max;

        Reward(WeightedLoot.Entry entry) {
            id = entry.item();
            var location = Identifier.tryParse(id);
            icon = location == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(location).map(ItemStack::new).orElse(ItemStack.EMPTY);
            weight = Integer.toString(entry.weight());
            min = Integer.toString(entry.minCount());
            max = Integer.toString(entry.maxCount());
        }
    }

    private final List<Reward> rows = new ArrayList<>();
    private final Consumer<WeightedLoot> applied;
    private String minRolls;
    private String maxRolls;
    /**
     * Index into rows of the row being edited, or -1 when there is none. The constructor selects
     * the first row if one exists.
     */
    private int selected = -1;
    private RewardList list;
    private KineticButton remove;
    private KineticButton add;
    private KineticNumberField rollsFrom;
    private KineticNumberField rollsTo;
    private KineticNumberField weight;
    private KineticNumberField countFrom;
    private KineticNumberField countTo;

    WeightedRewardsPage(WeightedLoot initial, Consumer<WeightedLoot> applied) {
        super(text("title"));
        useCanvas(640, 360, 4);
        this.applied = applied;
        minRolls = Integer.toString(initial.minRolls());
        maxRolls = Integer.toString(initial.maxRolls());
        initial.entries().forEach(entry -> rows.add(new Reward(entry)));
        if (!rows.isEmpty()) selected = 0;
    }

    private static Component text(String name, Object... args) {
        return KineticI18n.translatable(PREFIX + name, args);
    }

    /**
     * Left edge of the right-hand column. For a width of 640 it is 325, and the list ends 10
     * pixels before it.
     */
    private int right() {
        return width() / 2 + 5;
    }

    @Override
    protected void build(KineticUi ui) {
        ui.button(4, 4, 46).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::close).build();
        ui.button(width() - 76, 4, 72).text(KineticI18n.translatable("gui.realmcontrol.structure.biomes.apply")).onClick(this::apply).build();

        // The 0..MAX_ROLLS limits must stay in step with checked(minRolls, 0, MAX_ROLLS) in apply.
        rollsFrom = number(ui, 145, 31, 58, 0, WeightedLoot.MAX_ROLLS, minRolls, value -> minRolls = value);
        rollsTo = number(ui, 219, 31, 58, 0, WeightedLoot.MAX_ROLLS, maxRolls, value -> maxRolls = value);

        add = ui.button(LEFT, 55, 90).text(text("add")).onClick(this::addReward).build();
        remove = ui.button(LEFT + 94, 55, 78).text(text("remove")).onClick(() -> {
            // This relies on syncSelection disabling the button whenever no row is selected.
            // Afterwards selected clamps to the new last row, or to -1 once the list is empty.
            rows.remove(selected);
            selected = Math.min(selected, rows.size() - 1);
            refreshList();
        }).build();

        list = ui.add(new RewardList(LEFT, TOP, right() - LEFT - 10, height() - TOP - 8));
        list.setOnSelect(index -> {
            selected = index;
            syncSelection();
        });

        // The fields sit 126 pixels right of the column start, after the 122-pixel labels. At
        // width 640, x is 451 and w is 179, and w never drops below 40.
        int x = right() + 126, w = Math.max(40, width() - x - 10);
        // These fields start empty and take the selected row's text when refreshList runs at the
        // end of build. Edits reach a row only while one is selected.
        weight = number(ui, x, TOP, w, 1, WeightedLoot.MAX_WEIGHT, "", value -> {
            if (selected >= 0) rows.get(selected).weight = value;
        });
        countFrom = number(ui, x, TOP + 25, w, 1, WeightedLoot.MAX_COUNT, "", value -> {
            if (selected >= 0) rows.get(selected).min = value;
        });
        countTo = number(ui, x, TOP + 50, w, 1, WeightedLoot.MAX_COUNT, "", value -> {
            if (selected >= 0) rows.get(selected).max = value;
        });
        refreshList();
    }

    private KineticNumberField number(KineticUi ui, int x, int y, int w, int min, int max, String initial, Consumer<String> changed) {
        KineticNumberField field = ui.numberField(x, y, w, NumberType.INT).range(min, max).build();
        // The initial text is set before the change callback is registered, so seeding the field
        // does not go through that callback.
        field.setTextValue(initial);
        field.onTextChange(changed);
        return field;
    }

    private void addReward() {
        // Rows are capped at MAX_ENTRIES; refreshList also disables the add button at that size.
        if (rows.size() >= WeightedLoot.MAX_ENTRIES) return;
        // Only non-empty items can be chosen. An item already in the list is added again as a
        // separate row with weight 1 and count 1 to 1, and the new row becomes the selection.
        KineticSelectors.openItemSelectorWithOptions(KineticSelectors.ItemSelectorOptions.itemsOnly(null, null, stack -> !stack.isEmpty()), choice -> {
            if (!choice.isItem() || choice.stack().isEmpty()) return;
            String id = BuiltInRegistries.ITEM.getKey(choice.stack().getItem()).toString();
            rows.add(new Reward(new WeightedLoot.Entry(id, 1, 1, 1)));
            selected = rows.size() - 1;
            refreshList();
        });
    }

    /**
     * Re-syncs every view of rows and selected: the list's contents, which row is highlighted and
     * scrolled to, whether the add button is enabled at the entry cap, and the edit fields.
     */
    private void refreshList() {
        list.setItems(rows);
        list.setSelectedIndex(selected);
        list.scrollTo(selected);
        add.setEnabled(rows.size() < WeightedLoot.MAX_ENTRIES);
        syncSelection();
    }

    private void syncSelection() {
        // An out-of-range index counts as no selection, which clears and disables the three edit
        // fields and disables the remove button.
        Reward row = selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
        remove.setEnabled(row != null);
        weight.setEnabled(row != null);
        countFrom.setEnabled(row != null);
        countTo.setEnabled(row != null);
        weight.setTextValue(row == null ? "" : row.weight);
        countFrom.setTextValue(row == null ? "" : row.min);
        countTo.setTextValue(row == null ? "" : row.max);
    }

    /**
     * Returns the parsed value if it lies within min..max, else -1. Every range used here starts
     * at 0 or higher, so -1 can never be a valid result. With a range of 1..64, "12" gives 12,
     * while "0" or "abc" gives -1.
     */
    private static int checked(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= min && parsed <= max ? parsed : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void apply() {
        int from = checked(minRolls, 0, WeightedLoot.MAX_ROLLS), to = checked(maxRolls, 0, WeightedLoot.MAX_ROLLS);
        // A bad minimum flashes the from field, and anything else flashes the to field. This also
        // catches an unreadable maximum, because -1 is below any valid from: "2" and "" give 2 and
        // -1.
        if (from < 0 || to < from) {
            (from < 0 ? rollsFrom : rollsTo).flashValidationError();
            return;
        }
        List<WeightedLoot.Entry> entries = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Reward row = rows.get(i);
            int chance = checked(row.weight, 1, WeightedLoot.MAX_WEIGHT), min = checked(row.min, 1, WeightedLoot.MAX_COUNT),
                    max = checked(row.max, 1, WeightedLoot.MAX_COUNT);
            // The first invalid row is selected and refreshed so the flashed field shows its text.
            // Weight is checked first, then the minimum count, then the maximum, which also
            // catches an unreadable maximum. Nothing is applied until every row passes.
            if (chance < 0 || min < 0 || max < min) {
                selected = i;
                refreshList();
                (chance < 0 ? weight : min < 0 ? countFrom : countTo).flashValidationError();
                return;
            }
            entries.add(new WeightedLoot.Entry(row.id, chance, min, max));
        }
        // The callback receives an unmodifiable copy of the entries, and the page goes back only
        // after the callback has run.
        applied.accept(new WeightedLoot(from, to, List.copyOf(entries)));
        navigateBack();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
        KineticTheme.surface(g, LEFT, TOP, right() - LEFT - 10, height() - TOP - 8, KineticTheme.Surface.PANEL_ALT);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        g.scrollingTextCentered(title(), width() / 2, 8, width() - 160, 0xFFFFAA00, false);
        g.scrollingText(text("rolls"), LEFT, 36, 134, -1, false);
        // Drawn at x 207, in the gap between the from field, which ends at 203, and the to field,
        // which starts at 219.
        g.scrollingText(Component.literal("\u2013"), LEFT + 199, 36, 10, 0xFFAAAAAA, false);

        int x = right(), y = TOP + 4, w = 122;
        for (String key : new String[] {"weight", "min_count", "max_count"}) {
            g.scrollingText(text(key), x, y, w, -1, false);
            y += 25;
        }
        g.wrappedText(text("weight_hint"), x, TOP + 78, width() - x - 10, 0xFFABB5C0);
    }

    private static final class RewardList extends KineticRowList<Reward> {
        RewardList(int x, int y, int width, int height) {
            super(x, y, width, height, ROW + 2);
        }

        @Override
        protected void renderRow(KineticGraphics g, Reward row, int index, int x, int y, int w, int h, boolean hovered, boolean selected) {
            KineticTheme.itemSlot(g, x + 3, y + 4, 18, hovered);
            if (!row.icon.isEmpty()) g.item(row.icon, x + 4, y + 5);
            // For an unresolved item the name falls back to the raw id, so the id appears on both
            // lines.
            Component name = row.icon.isEmpty() ? Component.literal(row.id) : row.icon.getHoverName();
            g.scrollingText(name, x + 26, y + 3, w - 30, -1, false);
            g.scrollingText(Component.literal(row.id), x + 26, y + 14, w - 30, 0xFF9AA4B2, false);
        }

        @Override
        protected Component emptyText() {
            return text("empty");
        }
    }
}
