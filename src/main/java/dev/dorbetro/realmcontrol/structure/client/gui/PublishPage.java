/*
 * Builds and draws the page where a structure project is published: on/off toggles for the
 * project's save options, an optional replace-source toggle, the output target dropdown, and a
 * text summary of the project's size tier, markers and loot tables. On build it asks the server
 * for the project's markers; the reply comes back through markersArrived, which stores the markers
 * and table states that summary() later reads on every frame. Widgets are placed in buildFields
 * and their labels are drawn separately in renderForeground, so both share the same layout
 * constants and coordinates. Publishing sends the save options as JSON and then leaves the page,
 * optionally arranging a world rejoin first.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.client.WorldRejoin;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Publish page: the save options, the output target, and a summary of the
 *  project's markers and loot tables. */
public final class PublishPage extends ProjectPage {
    /**
     * Layout in pixels: options sit in two columns whose labels start at LABEL_X and COLUMN_B, and
     * each toggle sits LABEL_W + 4 to the right of its label, so column A toggles land at x=156
     * and column B toggles at x=476; rows are ROW_STEP apart.
     */
    private static final int PUBLISH_W = 48;
    private static final int REJOIN_W = 72;
    private static final int LABEL_X = 12;
    private static final int COLUMN_B = 332;
    private static final int LABEL_W = 140;
    private static final int TOGGLE_W = 64;
    private static final int ROW_STEP = 22;

    /**
     * Order matters: index i picks the getter and setter at the same position in buildFields and
     * forms the tooltip and label keys, so a new option must be added at the same index in all
     * three lists, or List.get throws.
     */
    private static final String[] OPTIONS = {
            "block_entities", "loot", "spawners", "entities",
            "persistent", "clean_entities", "cutouts"
    };

    /**
     * Both stay null until markersArrived delivers data for this project; summary() shows a
     * loading line while markers is null.
     */
    private @Nullable Markers markers;
    private @Nullable JsonObject tables;
    private KineticDropdown targetDropdown;
    private KineticToggle bothToggle;
    private KineticButton rejoinButton;

    public PublishPage(StructureProject project) {
        super("gui.realmcontrol.structure.save.title", project);
    }

    @Override
    protected int previewX() {
        return Integer.MAX_VALUE; // off-screen: the summary needs the full width
    }

    @Override
    protected int headerRightWidth() {
        return 176;
    }

    @Override
    protected void buildFields(KineticUi ui) {
        // Sent on every build; the answer arrives asynchronously through markersArrived, not as a
        // return value.
        StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.MARKERS, project.id, "");

        // The publish button is right-aligned with 4-pixel gaps, room being left for one more
        // PUBLISH_W slot at the edge; with width() = 400, publishX = 296 and the rejoin button
        // starts at 296 - 4 - 72 = 220.
        int publishX = width() - 4 - PUBLISH_W - 4 - PUBLISH_W;
        ui().button(publishX, 4, PUBLISH_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.action.publish"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.save.publish.tooltip"))
                .onClick(this::publish).build();
        // Same publish, then leave the world and come back into it.
        rejoinButton = ui().button(publishX - 4 - REJOIN_W, 4, REJOIN_W)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.save.rejoin"))
                .tooltip(KineticI18n.translatable(WorldRejoin.available()
                        ? "gui.realmcontrol.structure.save.rejoin.tooltip"
                        : "gui.realmcontrol.structure.save.rejoin.unavailable"))
                .onClick(this::publishAndRejoin).build();

        StructureProject.SaveOptions o = project.save;
        // The lambdas read and write the shared SaveOptions object, so toggle changes edit
        // project.save directly, with no copy to commit.
        List<Supplier<Boolean>> getters = List.of(
                () -> o.blockEntities, () -> o.loot, () -> o.spawners,
                () -> o.entities, () -> o.persistent, () -> o.cleanEntities,
                () -> o.cutouts);
        List<Consumer<Boolean>> setters = List.of(
                v -> o.blockEntities = v, v -> o.loot = v, v -> o.spawners = v,
                v -> o.entities = v, v -> o.persistent = v, v -> o.cleanEntities = v,
                v -> o.cutouts = v);
        // Two options per row: i = 3 gives row 1, x = 332 + 140 + 4 = 476 and y = 32 + 12 + 22 =
        // 66; the seventh option (i = 6) sits alone in row 3, column A.
        for (int i = 0; i < OPTIONS.length; i++) {
            int row = i / 2;
            int x = (i % 2 == 0 ? LABEL_X : COLUMN_B) + LABEL_W + 4;
            int y = 32 + 12 + row * ROW_STEP;
            Consumer<Boolean> setter = setters.get(i);
            ui().toggle(x, y, TOGGLE_W).value(getters.get(i).get())
                .labels(KineticI18n.translatable("gui.realmcontrol.structure.save.on"),
                        KineticI18n.translatable("gui.realmcontrol.structure.save.off"))
                .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.save." + OPTIONS[i] + ".tooltip"))
                .onChange(setter).build();
        }

        int footerY = outputY();
        // The replace-source toggle exists only when the project has a source structure; its label
        // is drawn at y=114 in renderForeground, 4 pixels below this toggle's y=110, as the option
        // labels are.
        if (!project.sourceStructure.isBlank()) {
            ui().toggle(476, 110, TOGGLE_W).value(o.replaceSource)
                    .labels(KineticI18n.translatable("gui.realmcontrol.structure.save.on"),
                            KineticI18n.translatable("gui.realmcontrol.structure.save.off"))
                    .tooltip(KineticI18n.translatable("gui.realmcontrol.structure.override.tooltip",
                            project.sourceStructure))
                    .onChange(v -> o.replaceSource = v).build();
        }
        // Each option's value string is what gets stored in o.target and compared against "zip"
        // and "kineticcore" elsewhere on this page.
        List<KineticDropdown.Option> targets = new ArrayList<>();
        for (String target : List.of("kineticcore", "world", "zip")) {
            targets.add(new KineticDropdown.Option(target,
                    KineticI18n.translatable("gui.realmcontrol.structure.save.target." + target),
                    KineticI18n.translatable("gui.realmcontrol.structure.save.target." + target + ".tooltip")));
        }
        // Changing the target re-evaluates the rejoin button, since a zip target disables it.
        targetDropdown = ui().dropdown(156, footerY, 240, targets).selected(o.target)
                .onChange(value -> { o.target = value; updateRejoin(); }).build();
        bothToggle = ui().toggle(156, footerY + ROW_STEP, TOGGLE_W).value(o.bothFormats)
                .labels(KineticI18n.translatable("gui.realmcontrol.structure.save.on"),
                        KineticI18n.translatable("gui.realmcontrol.structure.save.off"))
                .tooltip(KineticI18n.translatable(bothFormatsAvailable()
                        ? "gui.realmcontrol.structure.save.both_formats.tooltip"
                        : "gui.realmcontrol.structure.save.both_formats.unavailable"))
                .onChange(value -> o.bothFormats = value).build();
        // bothFormatsAvailable() returns false, so this toggle is always disabled and shows the
        // unavailable tooltip.
        bothToggle.setEnabled(bothFormatsAvailable());
        // Sets the rejoin button's initial state from the stored target.
        updateRejoin();
    }

    /** Rejoin is offered only when it is available and the target is not a zip archive. */
    private void updateRejoin() {
        // The null check covers a call made before buildFields has assigned the button.
        if (rejoinButton != null) {
            rejoinButton.setEnabled(WorldRejoin.available() && !"zip".equals(project.save.target));
        }
    }

    /**
     * Shared by buildFields and renderForeground so the output widgets and their labels stay
     * aligned.
     */
    private int outputY() {
        return 150;
    }

    /** Writing both formats is currently unavailable. */
    private static boolean bothFormatsAvailable() {
        return false;
    }

    @Override
    protected void save() {
        // The both-formats option is unavailable, so it is never persisted as on.
        if (!bothFormatsAvailable()) {
            project.save.bothFormats = false;
        }
        StructureEditorNetwork.save(project, null);
    }

    private void publish() {
        confirmPublish(false);
    }

    /** Replacing the source structure asks for confirmation first. */
    private void confirmPublish(boolean rejoin) {
        // Confirmation is asked only when replacing is switched on and a source structure exists;
        // the second callback is empty, so choosing back leaves the page open and publishes
        // nothing.
        if (project.save.replaceSource && !project.sourceStructure.isBlank()) {
            openDialog(KineticI18n.translatable("gui.realmcontrol.structure.override"),
                    KineticI18n.translatable("gui.realmcontrol.structure.override.confirm",
                            project.sourceStructure, project.name),
                    KineticI18n.translatable("gui.realmcontrol.structure.action.publish"),
                    KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"),
                    () -> commitPublish(rejoin), () -> { });
        } else {
            commitPublish(rejoin);
        }
    }

    private void commitPublish(boolean rejoin) {
        // The rejoin is arranged before the publish request is sent.
        if (rejoin) EditorClient.rejoinAfterPublish(project.id);
        // Same rule as save(): the serialized options never carry both formats as on.
        if (!bothFormatsAvailable()) project.save.bothFormats = false;
        StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.PUBLISH_WITH_OPTIONS,
                project.id, project.save.toJson().toString());
        // The page closes right after sending, without waiting for any server reply.
        navigateBack();
    }

    private void publishAndRejoin() {
        confirmPublish(true);
    }

    @Override
    public void markersArrived(StructureProject arrived, Markers arrivedMarkers, JsonObject arrivedTables, String focus) {
        // Markers for another project are ignored, so a late reply cannot overwrite this page's
        // data.
        if (!arrived.id.equals(project.id)) return;
        markers = arrivedMarkers;
        tables = arrivedTables;
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        super.renderForeground(g, mx, my, pt);
        // Section header in orange above the option rows.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.save.content"),
                LABEL_X, 32, 200, 0xFFFFAA00, false);
        for (int i = 0; i < OPTIONS.length; i++) {
            int x = i % 2 == 0 ? LABEL_X : COLUMN_B;
            // The extra 4 pixels puts each label level with the middle of its toggle row.
            int y = 32 + 12 + (i / 2) * ROW_STEP + 4;
            // When cutouts is non-null, the cutouts label shows its count instead of the plain
            // name.
            Component label = OPTIONS[i].equals("cutouts") && cutouts != null
                    ? KineticI18n.translatable("gui.realmcontrol.structure.save.cutouts_count",
                            cutouts.count())
                    : KineticI18n.translatable("gui.realmcontrol.structure.save." + OPTIONS[i]);
            g.scrollingText(label, x, y, LABEL_W, -1, false);
        }
        // Label for the replace-source toggle at x=476.
        if (!project.sourceStructure.isBlank()) {
            g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.override"),
                    COLUMN_B, 114, LABEL_W, -1, false);
        }

        int footerY = outputY();
        // With outputY() = 150 the output header sits at 150 - 22 + 8 = 136.
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.save.output"),
                LABEL_X, footerY - ROW_STEP + 8, 200, 0xFFFFAA00, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.save.target"),
                LABEL_X, footerY + 4, LABEL_W, -1, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.save.both_formats"),
                LABEL_X, footerY + ROW_STEP + 4, LABEL_W,
                bothFormatsAvailable() ? -1 : 0xFF9AA4B2, false);

        int x = LABEL_X;
        int w = width() - 4 - LABEL_X;
        // The summary starts at y = 202 and each line takes 12 pixels; the wrapped help text
        // follows 4 pixels below the last line.
        int y = footerY + 52;
        for (Line line : summary()) {
            g.scrollingText(line.text(), x, y, w, line.color(), false);
            y += 12;
        }
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.save.help"),
                x, y + 4, w, 0xFF9AA4B2);
    }

    private record Line(Component text, int color) { }

    private List<Line> summary() {
        List<Line> lines = new ArrayList<>();
        String tier = project.tier();
        // Any tier other than "medium" or "mega" falls to the small text; only the medium line
        // carries the size estimate from templateMegabytes().
        Component tierLine = switch (tier) {
            case "medium" -> KineticI18n.translatable("gui.realmcontrol.structure.save.tier.medium",
                    project.tilesX(), project.tilesZ(), project.tileSize, project.tileSize,
                    templateMegabytes());
            case "mega" -> KineticI18n.translatable("gui.realmcontrol.structure.save.tier.mega",
                    project.tilesX(), project.tilesZ(), project.tileSize, project.tileSize);
            default -> KineticI18n.translatable("gui.realmcontrol.structure.save.tier.small");
        };
        lines.add(new Line(tierLine, 0xFFCCCCCC));
        // Mega projects get a red warning when the target is anything but "kineticcore".
        if ("mega".equals(tier) && !"kineticcore".equals(project.save.target)) {
            lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.save.mega_target"), 0xFFFF5555));
        }
        if ("mega".equals(tier)
                && project.generation.separation < project.megaSeparation()) {
            lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.generation.mega_separation",
                    project.megaSeparation()), 0xFFFF5555));
        }
        // Without markers, only the tier lines, any warnings and the loading line are shown; table
        // and missing-entry lines wait for data.
        if (markers == null) {
            lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.save.loading"), 0xFFCCCCCC));
            return lines;
        }
        // Each count is shown with its complement: containers using a table against the rest,
        // custom spawners against the rest, kept entities against the rest.
        int tableContainers = 0;
        int customSpawners = 0;
        for (Markers.Container container : markers.containers) {
            if (container.usesTable()) tableContainers++;
        }
        for (Markers.Spawner spawner : markers.spawners) {
            if (spawner.custom()) customSpawners++;
        }
        int kept = markers.keptEntities();
        lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.save.summary",
                tableContainers, markers.containers.size() - tableContainers,
                customSpawners, markers.spawners.size() - customSpawners, kept, markers.entities.size() - kept),
                0xFFCCCCCC));
        if (tables != null) {
            List<String> unknown = new ArrayList<>();
            List<String> partial = new ArrayList<>();
            // Each table state holds an "exists" flag and a "missing" array: a table that does not
            // exist is unknown, and one that exists but lists missing entries is partial.
            for (String ref : tables.keySet()) {
                JsonObject state = tables.getAsJsonObject(ref);
                if (!state.get("exists").getAsBoolean()) unknown.add(ref);
                else if (!state.getAsJsonArray("missing").isEmpty()) partial.add(ref);
            }
            if (!unknown.isEmpty()) {
                // Names are joined with the separator character in the string literal.
                lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.save.unknown_tables",
                        String.join("、", unknown)), 0xFFFF5555));
            }
            if (!partial.isEmpty()) {
                lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.structure.save.partial_tables",
                        String.join("、", partial)), 0xFFFFAA00));
            }
        }
        if (!project.missing.isEmpty()) {
            lines.add(new Line(KineticI18n.translatable("gui.realmcontrol.worldgen.preview.missing",
                    StructureEditorPage.missingText(project)), 0xFFFFAA00));
        }
        return lines;
    }

    private int templateMegabytes() {
        // Rough size estimate: about 56 bytes per listed block, in megabytes.
        long volume = (long) project.size[0] * project.size[1] * project.size[2];
        // The air mode picks how many blocks are counted: "keep" counts the whole bounding volume,
        // "none" counts only the listed blocks, and anything else counts one and a half times the
        // blocks, capped at the volume.
        long indexed = switch (project.air) {
            case "keep" -> volume;
            case "none" -> project.blocks;
            default -> Math.min(volume, project.blocks * 3L / 2L);
        };
        // Example: size 100×50×100 gives volume 500000; with 200000 blocks and the default air
        // mode, indexed = min(500000, 300000) = 300000, and 300000 × 56 / 1048576 ≈ 16.02, which
        // rounds to 16; a result below 1 is raised to 1.
        return (int) Math.max(1L, Math.round(indexed * 56L / 1048576.0));
    }
}
