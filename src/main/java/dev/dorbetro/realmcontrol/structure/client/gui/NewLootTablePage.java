/*
 * Form for creating a loot table for a marker container or editing its existing weighted table
 * through LootEditorNetwork. Each request stores its id in pending; while pending is non-empty
 * most controls are disabled, lootReply accepts only the matching reply, and onTick gives up after
 * 30 seconds. In edit mode build first issues a read, whose reply supplies the revision and
 * rewards that saving needs; in create mode it fetches the table list so suggestedId can pick a
 * free id. A successful save or create navigates back and reports the table to the parent
 * MarkersPage through acceptTable.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.LootEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.publish.LootTables;
import dev.dorbetro.realmcontrol.structure.publish.WeightedLoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Create or edit a placed loot marker's table. Editing reads the table first and saves under the revision it returned. */
public final class NewLootTablePage extends KineticPage implements EditorClient.Listener, LootEditorNetwork.Listener {
    private static final String PREFIX = "gui.realmcontrol.structure.loot.new.";
    private static final int FIELD_X = 122;
    private static final int FIELD_W = 334;
    private static final int ROW = 23;
    private static final int TOP = 32;

    private final MarkersPage parent;
    private final Markers.Container container;
    /**
     * When true, the id is fixed to the container's table, there is no kind row, and saving needs
     * a revision from a read.
     */
    private final boolean editing;
    private String id;
    private String source = "";
    /**
     * Template key: weighted, items, empty or copy; the last three are turned into LootTables.Kind
     * by uppercasing.
     */
    private String kind = "weighted";
    /**
     * Filled only by a successful read; while empty in edit mode, Save stays disabled and the
     * rewards button offers a retry.
     */
    private String revision = "";
    /**
     * Request id of the outstanding read, save or create; empty when nothing is in flight.
     */
    private String pending = "";
    /**
     * True when the outstanding request is a read, false for a save or create; lootReply, Back and
     * closing treat the two differently.
     */
    private boolean loading;
    /**
     * build runs again on every rebuild, so this makes the first read or table-list request happen
     * only once.
     */
    private boolean requested;
    /**
     * Set once the user edits the id, so a late table list no longer replaces it with a new
     * suggestion.
     */
    private boolean idTyped;
    private long sentAt;
    private WeightedLoot rewards = new WeightedLoot(1, 1, List.of());
    private Component status;
    private KineticTextField idField;
    private KineticTextField sourceField;
    private KineticButton save;

    public NewLootTablePage(MarkersPage parent, Markers.Container container) {
        this(parent, container, false);
    }

    NewLootTablePage(MarkersPage parent, Markers.Container container, boolean editing) {
        super(text(editing ? "edit_title" : "title"));
        useCanvas(640, 360, 4);
        this.parent = parent;
        this.container = container;
        this.editing = editing;
        this.id = editing ? container.table : suggestedId();
    }

    private static Component text(String key, Object... args) {
        return KineticI18n.translatable(PREFIX + key, args);
    }

    @Override
    protected void build(KineticUi ui) {
        if (editing && !requested) read();
        if (!editing && !requested) {
            requested = true;
            // Suggest a free project-scoped id. The tables can arrive after the page opens; update the suggestion at
            // that race point unless the user has typed their own value.
            if (EditorClient.lootTables() == null) {
                StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.LOOT_TABLES, "", "");
            }
        }
        boolean ready = pending.isEmpty();
        ui.button(4, 4, 40)
            .text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::close).build()
            .setEnabled(ready || loading);
        save = ui.button(width() - 80, 4, 76)
            .text(text(editing ? "save" : "create")).onClick(this::saveTable).build();

        idField = ui.textField(FIELD_X, TOP, FIELD_W).placeholder(text("id_hint")).build();
        idField.limitTextLength(256);
        // The value is set before the change listener is attached, so the initial id does not
        // count as typed.
        idField.setTextValue(id);
        idField.setTextEditable(!editing && ready);
        // Trims like saveTable does; saveTable additionally rejects ids with uppercase letters.
        idField.setValidator(value -> StructureProject.validId(value.trim()));
        idField.setTooltip(text("id.tooltip"));
        idField.onTextChange(value -> { id = value; idTyped = true; });

        if (!editing) {
            List<KineticDropdown.Option> kinds = new ArrayList<>();
            for (String option : List.of("weighted", "items", "empty", "copy")) {
                // The items template is only offered for a container that holds items.
                if (option.equals("items") && container.items == 0) continue;
                kinds.add(new KineticDropdown.Option(option, text("kind." + option), text("kind." + option + ".tooltip")));
            }
            ui.dropdown(FIELD_X, TOP + ROW, FIELD_W, kinds).selected(kind).onChange(value -> {
                // Each kind shows different fields, so a change rebuilds the page; picking the
                // same kind again is ignored.
                if (value.equals(kind)) return;
                kind = value;
                status = null;
                rebuild();
            }).build().setEnabled(ready);
        }

        // Without the kind row in edit mode, the kind-specific row moves up one place.
        int y = TOP + (editing ? 1 : 2) * ROW;
        if (kind.equals("weighted")) {
            // Fixed when build runs; the rebuild after read() recomputes it, and the button stays
            // disabled while that read is pending.
            boolean needsRead = editing && revision.isEmpty();
            ui.button(FIELD_X, y, 180)
                .text(text(needsRead && ready ? "retry" : "edit_rewards", rewards.entries().size()))
                .onClick(() -> {
                    if (needsRead) { read(); rebuild(); }
                    else openChild(new WeightedRewardsPage(rewards, edited -> { rewards = edited; status = null; }));
                })
                .build().setEnabled(ready);
        } else if (kind.equals("copy")) {
            sourceField = ui.textField(FIELD_X, y, 280)
                .placeholder(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.placeholder")).build();
            sourceField.limitTextLength(256);
            sourceField.setTextValue(source);
            sourceField.setTextEditable(ready);
            sourceField.onTextChange(value -> source = value);
            ui.button(FIELD_X + 284, y, 50)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.markers.table.pick"))
                .onClick(() -> openChild(new LootTablePickerPage(source, value -> {
                    source = value;
                    sourceField.setTextValue(value);
                }))).build().setEnabled(ready);
        }
        // Editing cannot save before a read has returned a revision to save against.
        save.setEnabled(ready && (!editing || !revision.isEmpty()));
    }

    private String suggestedId() {
        StructureProject project = parent.project();
        String base = project.namespace() + ":chests/" + project.path() + "/loot";
        List<String> taken = EditorClient.lootTables();
        String candidate = base;
        // Appends _2, _3 and so on until free: if base and base_2 are both taken the result is
        // base_3; with no list yet the base is used.
        for (int n = 2; taken != null && taken.contains(candidate); n++) candidate = base + "_" + n;
        return candidate;
    }

    @Override
    public void lootTablesArrived(List<String> ids) {
        if (!editing && !idTyped && pending.isEmpty()) {
            this.id = suggestedId();
            if (idField != null) idField.setTextValue(id);
            // Cleared again in case setTextValue runs the change listener attached in build, which
            // would mark the id as typed.
            idTyped = false;
        }
    }

    private void read() {
        requested = true;
        loading = true;
        sentAt = System.nanoTime();
        // The network call returns the request id that lootReply later receives back.
        pending = LootEditorNetwork.read(parent.project().id, id);
        status = text("loading");
    }

    private void saveTable() {
        if (!pending.isEmpty()) return;
        String table = id.trim();
        // Rejects invalid ids and ids containing uppercase letters, flashing the field instead of
        // sending anything.
        if (!StructureProject.validId(table) || !table.equals(table.toLowerCase(Locale.ROOT))) {
            idField.flashValidationError();
            return;
        }
        if (kind.equals("copy") && !StructureProject.validId(source.trim())) {
            sourceField.flashValidationError();
            return;
        }
        if (kind.equals("weighted") && rewards.entries().isEmpty()) { status = text("need_rewards"); return; }
        id = table;
        // Marks the request as a write, so Back is disabled and a successful reply closes the
        // page.
        loading = false;
        sentAt = System.nanoTime();
        // In create mode revision is still empty, so the weighted template is saved without a
        // prior revision.
        if (kind.equals("weighted")) pending = LootEditorNetwork.save(parent.project().id, id, revision, rewards);
        else {
            LootTables.Kind template = LootTables.Kind.valueOf(kind.toUpperCase(Locale.ROOT));
            // The container position is sent along with the template and the trimmed copy source.
            pending = LootEditorNetwork.create(parent.project().id, id, template, source.trim(), new int[]{container.x, container.y, container.z});
        }
        status = text("saving");
        rebuild();
    }

    @Override
    public void lootReply(String requestId, String table, boolean success, String newRevision,
                          @Nullable WeightedLoot rules, Component message) {
        // Drops stale replies: nothing pending, another request's id, or a table other than the
        // current id.
        if (pending.isEmpty() || !pending.equals(requestId) || !id.equals(table)) return;
        // Captured before loading is cleared, because the outcome handling below depends on which
        // kind of request this was.
        boolean wasReading = loading;
        pending = "";
        loading = false;
        status = message;
        // A successful read without rules falls through to rebuild with revision still empty, so
        // the retry button appears.
        if (success && wasReading && rules != null) { revision = newRevision; rewards = rules; }
        else if (success && !wasReading) {
            navigateBack();
            // rules != null tells the parent whether the reply carried weighted rules.
            parent.acceptTable(table, rules != null, editing);
            KineticOverlays.toast(message);
            return;
        }
        // Failures and reads end here; the rebuild re-enables controls now that pending is empty
        // and shows the status message.
        rebuild();
    }

    @Override
    protected boolean onCloseRequested() {
        // True only while a save or create is outstanding, the same state in which the Back button
        // is disabled.
        return !pending.isEmpty() && !loading;
    }

    @Override
    protected void onTick() {
        // 30,000,000,000 ns is 30 seconds; clearing pending makes a reply that arrives later be
        // ignored by lootReply.
        if (!pending.isEmpty() && System.nanoTime() - sentAt > 30_000_000_000L) {
            pending = "";
            loading = false;
            status = text("timeout");
            rebuild();
        }
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        g.scrollingTextCentered(title(), width() / 2, 8, width() - 180, 0xFFFFAA00, false);
        g.scrollingText(text("id"), 12, TOP + 4, 105, 0xFFFFFFFF, false);
        if (!editing) g.scrollingText(text("kind"), 12, TOP + ROW + 4, 105, 0xFFFFFFFF, false);
        int y = TOP + (editing ? 1 : 2) * ROW;
        if (kind.equals("weighted") || kind.equals("copy"))
            g.scrollingText(text(kind.equals("weighted") ? "rewards" : "source"), 12, y + 4, 105, 0xFFFFFFFF, false);
        // In edit mode the summary waits for a successful read, since until then rewards holds
        // only the empty default.
        if (kind.equals("weighted") && (!editing || !revision.isEmpty()))
            g.scrollingText(text("summary", rewards.entries().size(), rewards.minRolls(), rewards.maxRolls()),
                12, y + ROW + 4, width() - 24, 0xFFE0E6EC, false);
        g.wrappedText(text("help", "loot_table"), 12, y + ROW * 2 + 5, width() - 28, 0xFF9AA4B2);
        if (status != null) g.wrappedText(status, 12, height() - 35, width() - 24, 0xFFFFC873);
    }
}
