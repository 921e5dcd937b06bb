/*
 * Stages edits to a generation's biome include and exclude lists on a full-screen page, and writes
 * them back only on Apply. The constructor copies both lists and seeds the dimension filter from
 * the generation's first dimension. build creates the controls and calls refresh, which turns the
 * client biome catalog, the dropdown filter and the search text into list rows. Row clicks change
 * only the staging lists, and renderForeground recomputes the resulting biome set from them on
 * every frame. When the catalog arrives, the listener callback rebuilds the page so the rows pick
 * it up.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import com.google.gson.JsonObject;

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
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.chat.Component;

/** Full-screen staging list for the biome include/exclude filters of a generation. */
public final class BiomePickerPage extends KineticPage implements EditorClient.Listener {

    private static final int LIST_X = 4;
    private static final int LIST_Y = 46;
    private static final int LIST_W = 380;
    /**
     * The preview column starts 8 pixels right of the list: 4 + 380 + 8 = 392.
     */
    private static final int RESULT_X = LIST_X + LIST_W + 8;

    private final GenerationPage parent;
    private final List<String> include;
    private final List<String> exclude;
    private String search = "";
    /**
     * An empty string means no dimension filter; the dropdown shows this as its "*" option.
     */
    private String dimensionFilter;
    /**
     * Null until build runs; refresh does nothing while it is null.
     */
    private EntryList list;

    public BiomePickerPage(GenerationPage parent) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.biomes.title"));
        useCanvas(640, 360, 4);
        this.parent = parent;
        StructureProject.Generation generation = parent.generation();
        // Copies, so row clicks leave the generation untouched until apply.
        this.include = new ArrayList<>(generation.include);
        this.exclude = new ArrayList<>(generation.exclude);
        // With no dimensions on the generation, the list starts unfiltered.
        dimensionFilter = generation.dimensions.isEmpty() ? "" : generation.dimensions.get(0);
    }

    @Override
    protected void build(KineticUi ui) {
        ui().button(4, 4, 40).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"))
                .onClick(this::navigateBack).build();
        ui().button(width() - 4 - 48, 4, 48).text(KineticI18n.translatable("gui.realmcontrol.structure.biomes.apply"))
                .onClick(this::apply).build();

        int filterW = 120;
        KineticTextField searchField = ui().textField(LIST_X, 28, LIST_W - filterW - 4)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.biomes.search")).build();
        // On a rebuild, puts the remembered search back into the new field so the filter survives
        // the catalog arriving.
        searchField.setTextValue(search);
        searchField.onTextChange(value -> {
            // Stored trimmed and lower-cased; matches lower-cases the ids and names it compares
            // against.
            search = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            refresh();
        });

        List<KineticDropdown.Option> filters = new ArrayList<>();
        filters.add(new KineticDropdown.Option("*", KineticI18n.translatable("gui.realmcontrol.structure.biomes.all_dimensions")));
        JsonObject catalog = EditorClient.biomeCatalog();
        if (catalog != null) {
            // The TreeSet sorts the catalog's dimension keys, so the dropdown order does not
            // depend on JSON key order.
            for (String dimension : new TreeSet<>(catalog.getAsJsonObject("dimensions").keySet())) {
                filters.add(new KineticDropdown.Option(dimension,
                        KineticI18n.translatable("gui.realmcontrol.structure.biomes.only", GenerationPage.dimensionName(dimension))));
            }
        }
        // With a filter width of 120, x is 392 - 4 - 120 = 268, so the dropdown ends at 388, level
        // with the list's right edge plus 4. The 256-wide search field ends at 260.
        ui().dropdown(RESULT_X - LIST_X - filterW, 28, filterW, filters)
                .selected(dimensionFilter.isEmpty() ? "*" : dimensionFilter)
                .onChange(value -> { dimensionFilter = "*".equals(value) ? "" : value; refresh(); })
                .build();

        // Kept in a field so the search and dropdown callbacks can refresh it.
        list = ui.add(new EntryList(LIST_X, LIST_Y + 2, LIST_W, height() - LIST_Y - 6));
        refresh();
    }

    @Override
    public void biomesArrived(JsonObject catalog) { rebuild(); }

    /** Rebuilds the row items from the catalog, the dimension filter and the search text. */
    private void refresh() {
        // Guards against calls made before build has created the list.
        if (list == null) return;
        JsonObject catalog = EditorClient.biomeCatalog();
        List<String> entries = new ArrayList<>();
        if (catalog != null) {
            Set<String> inDimension = new TreeSet<>();
            // If the selected dimension is missing from the catalog, inDimension stays empty, and
            // every tag and biome is filtered out below.
            if (!dimensionFilter.isEmpty() && catalog.getAsJsonObject("dimensions").has(dimensionFilter)) {
                catalog.getAsJsonObject("dimensions").getAsJsonArray(dimensionFilter).forEach(e -> inDimension.add(e.getAsString()));
            }

            // Tags first: including one includes every biome in it.
            for (String tag : new TreeSet<>(catalog.getAsJsonObject("tags").keySet())) {
                // Expanding through the catalog gives the tag's member biomes, which are needed
                // for the dimension check.
                Set<String> members = GenerationPage.expand(catalog, List.of('#' + tag));
                // A tag stays listed if at least one of its members lies in the filtered
                // dimension.
                if (!dimensionFilter.isEmpty() && members.stream().noneMatch(inDimension::contains)) continue;
                // Tags are searched by id only, since they have no display name.
                if (!matches('#' + tag, "")) continue;
                entries.add('#' + tag);
            }

            // Biomes keep the catalog array's order, after the sorted tags.
            catalog.getAsJsonArray("biomes").forEach(e -> {
                String biome = e.getAsString();
                if (!dimensionFilter.isEmpty() && !inDimension.contains(biome)) return;
                if (!matches(biome, GenerationPage.biomeName(biome))) return;
                entries.add(biome);
            });
        }
        // If the catalog is still missing, this sets an empty list, and emptyText shows the
        // loading message.
        list.setItems(entries);
    }

    /**
     * An empty search matches everything. Otherwise a substring of either the id or the display
     * name is enough.
     */
    private boolean matches(String id, String name) {
        return search.isEmpty()
                || id.toLowerCase(Locale.ROOT).contains(search)
                || name.toLowerCase(Locale.ROOT).contains(search);
    }

    /** Apply commits the staged allow/deny lists to the generation. */
    private void apply() {
        StructureProject.Generation generation = parent.generation();
        // Fresh copies, so the generation and this page never share list instances.
        generation.include = new ArrayList<>(include);
        generation.exclude = new ArrayList<>(exclude);
        // Tells the parent page before returning to it.
        parent.biomesChanged();
        navigateBack();
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
        KineticTheme.surface(g, LIST_X, LIST_Y, LIST_W, height() - LIST_Y - 4, KineticTheme.Surface.PANEL_ALT);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        // The centered title may only extend as far from the center as the nearer button allows.
        // At width 640, the left room is 320 - 48 = 272 and the right room is 640 - 56 - 320 =
        // 264, giving 2 × 264 = 528 pixels.
        int titleRoom = Math.max(1, 2 * Math.min(width() / 2 - 48, width() - 4 - 48 - 4 - width() / 2));
        g.scrollingTextCentered(KineticI18n.translatable("gui.realmcontrol.structure.biomes.title"), width() / 2, 8,
                titleRoom, 0xFFFFAA00, false);

        JsonObject catalog = EditorClient.biomeCatalog();
        int w = width() - RESULT_X - 4;
        int y = LIST_Y + 2;
        if (catalog == null) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.loading_biomes"), RESULT_X, y, w, 0xFFCCCCCC, false);
            return;
        }
        Set<String> dimensionBiomes = new TreeSet<>();
        // The preview uses the generation's saved dimensions, defaulting to the overworld, and not
        // the dropdown filter, which only narrows the list.
        for (String dimension : parent.generation().dimensions.isEmpty() ? List.of("minecraft:overworld") : parent.generation().dimensions)
            if (catalog.getAsJsonObject("dimensions").has(dimension))
                catalog.getAsJsonObject("dimensions").getAsJsonArray(dimension).forEach(e -> dimensionBiomes.add(e.getAsString()));
        // An empty include list means every biome of those dimensions. Otherwise the included tags
        // and biomes are expanded into biome ids.
        Set<String> result = include.isEmpty() ? new TreeSet<>(dimensionBiomes) : GenerationPage.expand(catalog, include);
        // Included biomes from other dimensions are dropped.
        result.retainAll(dimensionBiomes);
        // Exclusion runs last, so it wins. For example, including a tag of A, B and C with
        // dimension biomes A and B and excluding B leaves only A.
        result.removeAll(GenerationPage.expand(catalog, exclude));
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.biome_count", result.size()), RESULT_X, y, w,
                result.isEmpty() ? 0xFFFF5555 : 0xFFFFFFFF, false);
        y += 14;
        int lines = 0;
        for (String biome : result) {
            // Once the rows near the bottom, prints a count of the rest instead. If 20 of 30 rows
            // fit, it shows 10.
            if (y > height() - 40) {
                g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.biomes.more", result.size() - lines), RESULT_X, y, w, 0xFFCCCCCC, false);
                break;
            }
            String name = GenerationPage.biomeName(biome);
            g.scrollingText(Component.literal(name.isEmpty() ? biome : name + "  " + biome), RESULT_X, y, w, 0xFFCCCCCC, false);
            y += 11;
            lines++;
        }
        // The mode label depends only on whether anything is excluded.
        boolean dynamic = exclude.isEmpty();
        g.scrollingText(KineticI18n.translatable(dynamic ? "gui.realmcontrol.structure.biomes.mode_dynamic" : "gui.realmcontrol.structure.biomes.mode_static"),
                RESULT_X, height() - 28, w, 0xFF9AA4B2, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.biomes.hint"), RESULT_X, height() - 16, w, 0xFF9AA4B2, false);
    }

    /** Filtered rows of biome tags and biomes. */
    private final class EntryList extends KineticRowList<String> {
        EntryList(int x, int y, int width, int height) { super(x, y, width, height, 16); }

        @Override
        protected void renderRow(KineticGraphics g, String entry, int index, int x, int y, int width,
                                 int height, boolean hovered, boolean selected) {
            // The same entry is never in both lists, because onRowClick removes it from the other
            // list first.
            boolean included = include.contains(entry);
            boolean excluded = exclude.contains(entry);
            if (included) g.fill(x, y, x + width, y + height, 0x3055DD55);
            else if (excluded) g.fill(x, y, x + width, y + height, 0x30FF5555);
            if (hovered) KineticTheme.stateOutline(g, x, y, width, height, false, true, false);

            Component text;
            if (entry.startsWith("#")) {
                JsonObject catalog = EditorClient.biomeCatalog();
                // A tag row shows its expanded member count, or 0 while no catalog is loaded.
                int count = catalog == null ? 0 : GenerationPage.expand(catalog, List.of(entry)).size();
                text = KineticI18n.translatable("gui.realmcontrol.structure.biomes.tag_row", entry, count);
            } else {
                String name = GenerationPage.biomeName(entry);
                // Shows a named biome as its name followed by its id in grey. An unnamed one shows
                // just the id.
                text = Component.literal(name.isEmpty() ? entry : name + "  ")
                        .append(Component.literal(name.isEmpty() ? "" : entry)
                                .withStyle(style -> style.withColor(0x9aa4b2)));
            }
            int color = included ? 0xFF77DD77 : excluded ? 0xFFFF7777 : 0xFFFFFFFF;
            // Reserves 40 pixels on the right for the state label and narrows the main text by the
            // same amount.
            int stateW = included || excluded ? 40 : 0;
            g.scrollingText(text, x + 4, y + (height - g.lineHeight()) / 2 + 1, width - 8 - stateW, color, false);
            if (stateW > 0) g.scrollingTextRight(KineticI18n.translatable(included
                            ? "gui.realmcontrol.structure.biomes.included" : "gui.realmcontrol.structure.biomes.excluded"),
                    x + width - 4, y + (height - g.lineHeight()) / 2 + 1, stateW - 4, color, false);
        }

        /** Left click toggles inclusion, right click toggles exclusion; the two are mutually exclusive. */
        @Override
        protected boolean onRowClick(String entry, int index, MouseInput input) {
            // For example, left-clicking an excluded entry removes it from exclude, and since it
            // was not in include, adds it there.
            if (input.isLeft()) {
                exclude.remove(entry);
                if (!include.remove(entry)) include.add(entry);
            } else if (input.isRight()) {
                include.remove(entry);
                if (!exclude.remove(entry)) exclude.add(entry);
            } else return false;
            playClickSound();
            return true;
        }

        @Override
        protected Component emptyText() {
            return KineticI18n.translatable(EditorClient.biomeCatalog() == null
                    ? "gui.realmcontrol.structure.generation.loading_biomes"
                    : "gui.realmcontrol.structure.biomes.none");
        }
    }
}
