/*
 * Edits a structure project's world-generation settings and previews their effect. buildFields
 * creates one widget per row, seeded from project.generation. The enable button and the dimension
 * dropdown write into generation at once; every other widget is committed only by save(), which
 * checks the input and then sends the project through StructureEditorNetwork. renderForeground
 * draws the row labels and an info column showing a size estimate and the biome set that
 * finalBiomes works out from the client's biome catalog. When the tier is "mega", the terrain row
 * is swapped for foundation, foundation block and suppress rows.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class GenerationPage extends ProjectPage {
    /**
     * Layout constants in pixels: the label and field columns, the vertical step between rows, the
     * left edge of the info column and the width of the enable button.
     */
    private static final int LABEL_X = 12, FIELD_X = 120, FIELD_W = 150, ROW_GAP = 22, INFO_X = 336, ENABLE_W = 56;

    private KineticDropdown dimensionDropdown;
    private KineticDropdown heightDropdown;
    private KineticDropdown terrainDropdown;
    private KineticDropdown foundationDropdown;
    private KineticNumberField spacingField;
    private KineticNumberField separationField;
    private KineticNumberField saltField;
    private KineticNumberField offsetField;
    private KineticNumberField exclusionChunksField;
    private KineticTextField frequencyField;
    private KineticTextField exclusionField;
    private KineticTextField foundationBlockField;
    private KineticToggle suppressToggle;
    private KineticButton biomeButton;
    
    public GenerationPage(StructureProject project) {super("gui.realmcontrol.structure.generation.title", project);}
    @Override protected int previewX() {return Integer.MAX_VALUE;}
    @Override protected int headerRightWidth() {return 108;}
    StructureProject.Generation generation() {return project.generation;}

    @Override protected void buildFields(KineticUi ui) {
        // The catalog is only requested when none is cached yet. biomesArrived later rebuilds the
        // page, so the dimension options and the info column pick up the catalog.
        if (EditorClient.biomeCatalog() == null) StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.BIOMES, "", "");
        StructureProject.Generation generation = project.generation;
        // The button flips generation.enabled right away rather than waiting for save(), and
        // renews its own label to match.
        ui().button(width() - 4 - 48 - 4 - ENABLE_W, 4, ENABLE_W)
                .text(enabledText()).tooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.enabled.tooltip"))
                .onClick(button -> {generation.enabled = !generation.enabled; button.setText(enabledText());}).build();

        int y = 30;
        // An empty dimensions list shows overworld. A new choice replaces the whole list with that
        // single dimension, with no save needed.
        dimensionDropdown = ui().dropdown(FIELD_X, y, FIELD_W, dimensionOptions()).selected(generation.dimensions.isEmpty() ? "minecraft:overworld" : generation.dimensions.get(0)).onChange(value -> generation.dimensions = new ArrayList<>(List.of(value))).build(); y += ROW_GAP;
        // The picker page is given this page so it can call biomesChanged and finalBiomes.
        biomeButton = ui().button(FIELD_X, y, FIELD_W).text(biomeText()).tooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.biomes.tooltip")).onClick(() -> openChild(new BiomePickerPage(this))).build(); y += ROW_GAP;
        // Spacing allows 1 to 4096 and separation 0 to 4095, so separation can always stay below
        // the largest spacing. save() also insists on separation < spacing.
        spacingField = ui().numberField(FIELD_X, y, FIELD_W, NumberType.INT).range(1, 4096).value(generation.spacing).defaultValue(generation.spacing).build(); spacingField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.spacing.tooltip")); y += ROW_GAP;
        separationField = ui().numberField(FIELD_X, y, FIELD_W, NumberType.INT).range(0, 4095).value(generation.separation).defaultValue(generation.separation).build(); separationField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.separation.tooltip")); y += ROW_GAP;
        // The validator reuses parseFrequency, so the field accepts exactly what save() and the
        // estimate accept.
        frequencyField = ui().textField(FIELD_X, y, FIELD_W).build(); frequencyField.setTextValue(format(generation.frequency)); frequencyField.setDefaultText(format(generation.frequency)); frequencyField.setValidator(value -> parseFrequency(value) != null); frequencyField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.frequency.tooltip")); y += ROW_GAP;
        // Salt may be negative and has no range. The button next to it fills in a random value
        // from 0 up to but not including 1,000,000,000.
        int saltW = 106; saltField = ui().numberField(FIELD_X, y, saltW, NumberType.INT).allowNegative(true).value(generation.salt).defaultValue(generation.salt).build(); saltField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.salt.tooltip"));
        ui().button(FIELD_X + saltW + 4, y, 40).text(KineticI18n.translatable("gui.realmcontrol.structure.generation.random")).onClick(() -> saltField.setIntValue(new Random().nextInt(1_000_000_000))).build(); y += ROW_GAP;
        // Each option's label and tooltip keys are built from its mode, e.g. "height.surface" and
        // "height.surface.tooltip".
        List<KineticDropdown.Option> heights = new ArrayList<>(); for (String mode : List.of("surface", "absolute")) heights.add(new KineticDropdown.Option(mode, KineticI18n.translatable("gui.realmcontrol.structure.generation.height." + mode), KineticI18n.translatable("gui.realmcontrol.structure.generation.height." + mode + ".tooltip")));
        int heightW = 98; heightDropdown = ui().dropdown(FIELD_X, y, heightW, heights).selected(generation.height).build();
        // The offset shares the height row, just right of the 98-wide height dropdown.
        offsetField = ui().numberField(FIELD_X + heightW + 4, y, 48, NumberType.INT).allowNegative(true).range(-4096, 4096).value(generation.offset).defaultValue(generation.offset).build(); offsetField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.offset.tooltip")); y += ROW_GAP;

        // Only one branch's widgets exist on a page. The foundation widgets stay null for non-mega
        // projects and terrainDropdown stays null for mega ones, so save() and renderForeground
        // check mega() before touching them.
        if (mega()) {
            List<KineticDropdown.Option> foundations = new ArrayList<>(); for (String mode : List.of("fill_clear", "fill", "none")) foundations.add(new KineticDropdown.Option(mode, KineticI18n.translatable("gui.realmcontrol.structure.generation.foundation." + mode), KineticI18n.translatable("gui.realmcontrol.structure.generation.foundation." + mode + ".tooltip")));
            foundationDropdown = ui().dropdown(FIELD_X, y, FIELD_W, foundations).selected(generation.foundation).build(); y += ROW_GAP;
            foundationBlockField = ui().textField(FIELD_X, y, FIELD_W).build(); foundationBlockField.setTextValue(generation.foundationBlock); foundationBlockField.setDefaultText(generation.foundationBlock); foundationBlockField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.foundation_block.tooltip")); y += ROW_GAP;
            suppressToggle = ui().toggle(FIELD_X, y, 64).value(generation.suppressOthers).labels(KineticI18n.translatable("gui.realmcontrol.structure.generation.suppress.on"), KineticI18n.translatable("gui.realmcontrol.structure.generation.suppress.off")).tooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.suppress.tooltip")).build();
        } else {
            List<KineticDropdown.Option> terrains = new ArrayList<>(); for (String mode : List.of("none", "bury", "beard_thin", "beard_box")) terrains.add(new KineticDropdown.Option(mode, KineticI18n.translatable("gui.realmcontrol.structure.generation.terrain." + mode), KineticI18n.translatable("gui.realmcontrol.structure.generation.terrain." + mode + ".tooltip")));
            terrainDropdown = ui().dropdown(FIELD_X, y, FIELD_W, terrains).selected(generation.terrain).build();
        }
        // The mega branch has already moved down two rows, so the exclusion row ends up at row
        // index 10 for mega and 8 otherwise, matching the position of "exclusion" in rows().
        y += ROW_GAP;
        // The exclusion text and the chunk count share one row. The text field is 150 - 40 - 4 =
        // 106 wide, leaving a 4-pixel gap.
        int chunksW = 40; exclusionField = ui().textField(FIELD_X, y, FIELD_W - chunksW - 4).placeholder(KineticI18n.translatable("gui.realmcontrol.structure.generation.exclusion.placeholder")).build(); exclusionField.setTextValue(generation.exclusionSet); exclusionField.setDefaultText(generation.exclusionSet); exclusionField.setTooltip(KineticI18n.translatable("gui.realmcontrol.structure.generation.exclusion.tooltip"));
        // A chunk count of 1 to 16. If the field is left empty, save() stores 5.
        exclusionChunksField = ui().numberField(FIELD_X + FIELD_W - chunksW, y, chunksW, NumberType.INT).range(1, 16).value(generation.exclusionChunks).defaultValue(generation.exclusionChunks).build();
    }
    /**
     * The TreeSet sorts and removes duplicates from the union of the three vanilla dimensions, the
     * catalog's dimension keys and the project's saved dimensions, so a saved dimension still
     * shows even if the catalog lacks it.
     */
    private List<KineticDropdown.Option> dimensionOptions() {Set<String> dimensions = new TreeSet<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")); JsonObject catalog = EditorClient.biomeCatalog(); if (catalog != null) dimensions.addAll(catalog.getAsJsonObject("dimensions").keySet()); dimensions.addAll(project.generation.dimensions); List<KineticDropdown.Option> options = new ArrayList<>(); for (String dimension : dimensions) options.add(new KineticDropdown.Option(dimension, dimensionName(dimension))); return options;}
    /**
     * The three vanilla ids get translated names and any other id is shown as given. Formatting
     * codes are stripped from the resolved text.
     */
    static Component dimensionName(String dimension) {Component name = switch (dimension) {case "minecraft:overworld" -> KineticI18n.translatable("gui.realmcontrol.worldgen.dimension.minecraft.overworld"); case "minecraft:the_nether" -> KineticI18n.translatable("gui.realmcontrol.worldgen.dimension.minecraft.the_nether"); case "minecraft:the_end" -> KineticI18n.translatable("gui.realmcontrol.worldgen.dimension.minecraft.the_end"); default -> Component.literal(dimension);}; return Component.literal(ChatFormatting.stripFormatting(name.getString()));}
    private boolean mega() {return "mega".equals(project.tier());}
    /**
     * Labels are drawn one ROW_GAP apart in this order, so the list must follow the widget order
     * in buildFields for each tier.
     */
    private List<String> rows() {return mega() ? List.of("dimension", "biomes", "spacing", "separation", "frequency", "salt", "height", "foundation", "foundation_block", "suppress", "exclusion") : List.of("dimension", "biomes", "spacing", "separation", "frequency", "salt", "height", "terrain", "exclusion");}
    private Component enabledText() {return KineticI18n.translatable(project.generation.enabled ? "gui.realmcontrol.worldgen.structure_edit.enabled" : "gui.realmcontrol.worldgen.structure_edit.disabled");}
    /**
     * Shows "all" when both include and exclude are empty, otherwise shows the two list sizes.
     */
    Component biomeText() {StructureProject.Generation generation = project.generation; return generation.include.isEmpty() && generation.exclude.isEmpty() ? KineticI18n.translatable("gui.realmcontrol.structure.generation.biomes.all") : KineticI18n.translatable("gui.realmcontrol.structure.generation.biomes.some", generation.include.size(), generation.exclude.size());}
    /**
     * biomeButton is null until buildFields has run, so the label update is skipped before then.
     */
    void biomesChanged() {if (biomeButton != null) biomeButton.setText(biomeText());}
    @Override public void biomesArrived(JsonObject catalog) {rebuild();}
    /**
     * Trims, then accepts only finite values in [0, 1]: " 0.25 " gives 0.25f, while "1.5", "NaN"
     * or "abc" give null.
     */
    @Nullable private static Float parseFrequency(String value) {try {float frequency = Float.parseFloat(value.trim()); return Float.isFinite(frequency) && frequency >= 0.0f && frequency <= 1.0f ? frequency : null;} catch (NumberFormatException e) {return null;}}
    /**
     * Prints four decimals, then drops trailing zeros and a bare dot: 0.5 gives "0.5000" and then
     * "0.5", and 1.0 gives "1.0000", "1." and then "1".
     */
    private static String format(float value) {return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");}
    /**
     * The checks run in order and stop at the first failure, flashing the field at fault. For
     * example, spacing 32 with separation 32 flashes separation, while an empty spacing flashes
     * spacing. Spacing, separation, frequency and salt are written before the mega separation
     * check, so a failure there leaves those four already stored. An empty salt keeps the old
     * value and an empty offset becomes 0. The foundation block is trimmed and lowercased, and its
     * block id must pass validId. Dimensions become just the selected one before the network save.
     */
    @Override protected void save() {StructureProject.Generation generation = project.generation; Integer spacing = spacingField.getIntValue(), separation = separationField.getIntValue(), salt = saltField.getIntValue(), offset = offsetField.getIntValue(), chunks = exclusionChunksField.getIntValue(); Float frequency = parseFrequency(frequencyField.textValue()); if (spacing == null || separation == null || separation >= spacing) {(spacing == null ? spacingField : separationField).flashValidationError(); return;} if (frequency == null) {frequencyField.flashValidationError(); return;} generation.spacing = spacing; generation.separation = separation; generation.frequency = frequency; generation.salt = salt == null ? generation.salt : salt; if (mega() && separation < project.megaSeparation()) {separationField.flashValidationError(); return;} generation.height = heightDropdown.selectedValue(); generation.offset = offset == null ? 0 : offset; if (mega()) {String block = foundationBlockField.textValue().trim().toLowerCase(Locale.ROOT); if (!StructureProject.validId(BlockStates.blockId(block))) {foundationBlockField.flashValidationError(); return;} generation.foundation = foundationDropdown.selectedValue(); generation.foundationBlock = block; generation.suppressOthers = suppressToggle.value();} else generation.terrain = terrainDropdown.selectedValue(); generation.dimensions = new ArrayList<>(List.of(dimensionDropdown.selectedValue())); generation.exclusionSet = exclusionField.textValue().trim().toLowerCase(Locale.ROOT); generation.exclusionChunks = chunks == null ? 5 : chunks; StructureEditorNetwork.save(project, null);}

    /**
     * Returns an empty set until the catalog arrives. An empty dimension list counts as overworld.
     * For example, if the dimension holds {a, b, c}, include is ["#t"] with tag t = {b, c, d}, and
     * exclude is ["c"], the result is {b, c, d} ∩ {a, b, c} minus {c}, which is {b}.
     */
    Set<String> finalBiomes() {JsonObject catalog = EditorClient.biomeCatalog(); Set<String> result = new TreeSet<>(); if (catalog == null) return result; StructureProject.Generation generation = project.generation; Set<String> dimensionBiomes = new TreeSet<>(); JsonObject dimensions = catalog.getAsJsonObject("dimensions"); for (String dimension : generation.dimensions.isEmpty() ? List.of("minecraft:overworld") : generation.dimensions) if (dimensions.has(dimension)) dimensions.getAsJsonArray(dimension).forEach(e -> dimensionBiomes.add(e.getAsString())); if (generation.include.isEmpty()) result.addAll(dimensionBiomes); else result.addAll(expand(catalog, generation.include)); result.retainAll(dimensionBiomes); result.removeAll(expand(catalog, generation.exclude)); return result;}
    /**
     * Entries starting with "#" are looked up in the catalog's "tags" object without the "#", and
     * an unknown tag adds nothing. Other entries are added as plain biome ids.
     */
    static Set<String> expand(JsonObject catalog, List<String> entries) {Set<String> biomes = new TreeSet<>(); JsonObject tags = catalog.getAsJsonObject("tags"); for (String entry : entries) if (entry.startsWith("#")) {JsonArray members = tags.has(entry.substring(1)) ? tags.getAsJsonArray(entry.substring(1)) : new JsonArray(); for (JsonElement member : members) biomes.add(member.getAsString());} else biomes.add(entry); return biomes;}
    /**
     * "minecraft:plains" maps to the key "biome.minecraft.plains", and an id with no colon gets
     * the minecraft namespace. Returns "" when no translation exists, and the caller then shows
     * the raw id instead.
     */
    static String biomeName(String id) {int colon = id.indexOf(':'); String key = "biome." + (colon < 0 ? "minecraft." + id : id.substring(0, colon) + "." + id.substring(colon + 1)); return I18n.exists(key) ? I18n.get(key) : "";}

    @Override protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        super.renderForeground(g, mx, my, pt);
        // Labels get the 100 pixels between the label column and the field column, and start 4
        // pixels below the widget tops at 30 to line up with them.
        int labelW = FIELD_X - LABEL_X - 8, y = 34;
        for (String key : rows()) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation." + key), LABEL_X, y, labelW, -1, false);
            y += ROW_GAP;
        }
        // The info column runs from INFO_X to 8 pixels short of the right edge.
        int w = width() - INFO_X - 8;
        y = 34;
        Integer spacing = spacingField.getIntValue();
        Float frequency = parseFrequency(frequencyField.textValue());
        // A disabled project shows the red "off" line in place of the estimate.
        if (!project.generation.enabled) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.off"), INFO_X, y, w, 0xFFFF5555, false);
            y += 12;
        } else if (spacing != null && frequency != null && frequency > 0.0f) {
            // Each spacing cell is spacing × 16 blocks wide, and the side grows as frequency
            // falls. For example, spacing 32 at frequency 0.25 gives 512 / 0.5 = 1024. A frequency
            // of 0 is excluded above, which avoids dividing by zero.
            int side = Math.round(spacing * 16.0f / (float) Math.sqrt(frequency));
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.estimate", side, side), INFO_X, y, w, -1, false);
            y += 12;
        }
        JsonObject catalog = EditorClient.biomeCatalog();
        // Nothing past this point can be computed without the catalog.
        if (catalog == null) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.loading_biomes"), INFO_X, y, w, 0xFFCCCCCC, false);
            return;
        }
        Set<String> biomes = finalBiomes();
        // The count turns red when no biome is left.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generation.biome_count", biomes.size()), INFO_X, y, w, biomes.isEmpty() ? 0xFFFF5555 : -1, false);
        y += 12;
        // Biomes with no translation are listed by their id.
        List<String> names = new ArrayList<>(); for (String biome : biomes) {String name = biomeName(biome); names.add(name.isEmpty() ? biome : name);}
        g.scrollingText(Component.literal(String.join("、", names)), INFO_X, y, w, 0xFFCCCCCC, false); y += 18;
        if (mega()) {
            Integer separation = separationField.getIntValue();
            // This uses the same threshold save() enforces for mega projects. The note turns red
            // while the typed separation is below it or empty.
            boolean apart = separation != null && separation >= project.megaSeparation();
            g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.generation.mega_separation", project.megaSeparation()), INFO_X, y, w, apart ? 0xFFCCCCCC : 0xFFFF5555);
            y += 36;
        } else if (!"none".equals(terrainDropdown.selectedValue())) {
            g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.generation.terrain_warning"), INFO_X, y, w, 0xFFFFAA00);
            y += 36;
        }
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.generation.help"), INFO_X, y, w, 0xFF9AA4B2);
    }
}
