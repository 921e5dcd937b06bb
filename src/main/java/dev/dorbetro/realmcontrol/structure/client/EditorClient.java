/*
 * Keeps the client's copy of structure editor state in static fields, filled by the static setter
 * methods as server results arrive, and forwards each result to the page currently on screen when
 * that page implements Listener. projects(JsonObject) rebuilds the project list and chooses
 * whether to open the editor page, open a draft in it, or just notify. progress tracks unfinished
 * scan tasks by id and can arm a one-shot world rejoin, which the end-of-tick handler performs. A
 * logout handler resets the cached state so it does not carry over between worlds.
 */
package dev.dorbetro.realmcontrol.structure.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.gui.GenerationPage;
import dev.dorbetro.realmcontrol.structure.client.gui.MarkersPage;
import dev.dorbetro.realmcontrol.structure.client.gui.StructureEditorPage;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.worldgen.client.gui.WorldGenPage;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructureThumbnailClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Client mirror of the structure editor state. Results are also fanned out to whichever editor
 * page is currently on screen.
 */
public final class EditorClient {
    /**
     * Replaced as a whole through selection(Selection); selection() hands out the live instance.
     */
    private static Selection selection = new Selection();
    /**
     * projects() returns this list itself, and projects(JsonObject) clears and refills it in
     * place, so callers should not hold entries across an update.
     */
    private static final List<ProjectEntry> PROJECTS = new ArrayList<>();
    /**
     * Keyed by task id and holding only the latest packet of unfinished tasks; a done packet
     * removes its entry, so task(id) returns null once a task ends.
     */
    private static final Map<String, StructureEditorNetwork.ScanProgressPacket> TASKS = new HashMap<>();
    private static @Nullable JsonObject biomes;
    private static @Nullable List<String> lootTables;
    private static @Nullable TestPlacementInfo testPlacement;
    /**
     * Id of the task whose completion should trigger a rejoin; progress compares it with incoming
     * packet ids.
     */
    private static @Nullable String rejoinAfter;
    /**
     * Set by progress and consumed by the end-of-tick handler, so the rejoin runs outside packet
     * handling.
     */
    private static boolean rejoinNow;

    /**
     * cutoutCount and scanning come from the "cutout_count" and "scanning" fields of each project
     * object.
     */
    public record ProjectEntry(StructureProject project, int cutoutCount, boolean scanning) {}

    /** Position details of a live test placement. */
    public record TestPlacementInfo(String project, String name, int x, int y, int z) {}

    /**
     * Every method defaults to a no-op, so a page overrides only what it shows; a page receives
     * calls only while it is the current page.
     */
    public interface Listener {
        default void projectsChanged(@Nullable String focus) {}

        default void detailArrived(StructureProject project, Cutouts cutouts) {}

        default void progressChanged(String id) {}

        default void biomesArrived(JsonObject catalog) {}

        default void markersArrived(StructureProject project, Markers markers, JsonObject availableTables, String focus) {}

        default void lootTablesArrived(List<String> ids) {}

        default void entityDataArrived(String projectId, JsonObject answer) {}
    }

    private EditorClient() {}

    /** Drops all editor state when the player leaves the world. */
    static {
        KineticClientEvents.onLogout(() -> {
            selection = new Selection();
            PROJECTS.clear();
            TASKS.clear();
            biomes = null;
            lootTables = null;
            testPlacement = null;
            rejoinAfter = null;
        });
        // Performs a requested rejoin on the next client tick.
        KineticClientEvents.onTick(KineticClientEvents.TickPhase.END, () -> {
            // Clearing the flag before the rejoin makes one request cause at most one rejoin.
            if (!rejoinNow) return;
            rejoinNow = false;
            WorldRejoin.run();
        });
    }

    public static Selection selection() {
        return selection;
    }

    public static List<ProjectEntry> projects() {
        return PROJECTS;
    }

    public static @Nullable StructureEditorNetwork.ScanProgressPacket task(String id) {
        return TASKS.get(id);
    }

    public static @Nullable JsonObject biomeCatalog() {
        return biomes;
    }

    public static @Nullable List<String> lootTables() {
        return lootTables;
    }

    public static void selection(Selection value) {
        selection = value;
    }

    public static @Nullable TestPlacementInfo testPlacement() {
        return testPlacement;
    }

    /** Remembers a task after whose successful completion the world is rejoined. */
    public static void rejoinAfterPublish(String id) {
        rejoinAfter = id;
    }

    public static void projects(JsonObject json) {
        // "test" holds the live test placement, if any.
        JsonObject test = json.has("test") ? json.getAsJsonObject("test") : null;
        // A missing "test" key clears any previous placement.
        testPlacement = test == null ? null : new TestPlacementInfo(
                test.get("project").getAsString(), test.get("name").getAsString(),
                test.get("x").getAsInt(), test.get("y").getAsInt(), test.get("z").getAsInt());
        // "focus" must be present; a blank value means no focus and is passed on as null.
        String focus = json.get("focus").getAsString();
        // A focused project not yet in the list is a newly created draft.
        boolean newDraft = !focus.isBlank()
                && PROJECTS.stream().noneMatch(entry -> entry.project().id.equals(focus));
        // newDraft must be computed before this clear because it reads the old list; with old list
        // [a, b] and focus "c", newDraft is true.
        PROJECTS.clear();
        for (JsonElement element : json.getAsJsonArray("projects")) {
            JsonObject entry = element.getAsJsonObject();
            PROJECTS.add(new ProjectEntry(
                    StructureProject.fromJson(entry),
                    entry.get("cutout_count").getAsInt(),
                    entry.get("scanning").getAsBoolean()));
        }
        // Thumbnails are keyed as "project:" plus the id, e.g. "project:c".
        if (!focus.isBlank()) {
            // Refresh the cached previews of the focused project.
            StructureThumbnailClient.refresh("project:" + focus);
            StructurePreviewClient.clearProjectCache(focus);
        }
        // Branches are checked in order and the first match returns: open with no editor showing
        // opens a new editor page; open or new draft with an editor showing opens the draft there;
        // otherwise the listener is notified. For example, open false, new focus "c" and an editor
        // showing calls openDraft("c").
        boolean open = json.get("open").getAsBoolean();
        if (open && !(listener() instanceof StructureEditorPage)) {
            KineticGui.openChild(new StructureEditorPage(focus.isBlank() ? null : focus));
            return;
        }
        if ((open || newDraft) && !focus.isBlank() && listener() instanceof StructureEditorPage editor) {
            editor.openDraft(focus);
            return;
        }
        if (listener() instanceof Listener listener) {
            listener.projectsChanged(focus.isBlank() ? null : focus);
        }
    }

    public static void detail(StructureProject project, Cutouts cutouts) {
        if (listener() instanceof Listener listener) listener.detailArrived(project, cutouts);
    }

    /** Shows the requested placement on the world generation page, if that page is open. */
    public static void openPlacement(StructureProject project) {
        WorldGenPage library = KineticGui.currentPage(WorldGenPage.class);
        if (library != null) library.showRequestedPlacement(project);
    }

    /** Opens the generation page for the project. */
    public static void openGeneration(StructureProject project) {
        KineticGui.openChild(new GenerationPage(project));
    }

    public static void progress(StructureEditorNetwork.ScanProgressPacket packet) {
        if (packet.done()) {
            // Removing finished tasks keeps TASKS limited to work still running.
            TASKS.remove(packet.id());
        } else {
            TASKS.put(packet.id(), packet);
        }
        // A finished awaited task with waiting() == -1 and no message triggers the rejoin.
        if (packet.done() && packet.waiting() == -1 && packet.id().equals(rejoinAfter)) {
            rejoinAfter = null;
            rejoinNow = packet.message() == null;
        }
        if (packet.done() && packet.message() != null) {
            KineticOverlays.toast(packet.message());
        }
        // Listeners get only the id and must look the packet up through task(id), which is null
        // for a finished task.
        if (listener() instanceof Listener listener) listener.progressChanged(packet.id());
    }

    public static void biomes(JsonObject catalog) {
        // Cached so a page opened later can read biomeCatalog() without a new request.
        biomes = catalog;
        if (listener() instanceof Listener listener) listener.biomesArrived(catalog);
    }

    public static void markers(StructureProject project, Markers markers, JsonObject availableTables,
            String focusTable, boolean open) {
        // With open set, the data goes to a fresh MarkersPage and the current page is not
        // notified.
        if (open) {
            KineticGui.openChild(new MarkersPage(project, markers, availableTables, focusTable));
            return;
        }
        if (listener() instanceof Listener listener) listener.markersArrived(project, markers, availableTables, focusTable);
    }

    public static void lootTables(List<String> ids) {
        lootTables = ids;
        if (listener() instanceof Listener listener) listener.lootTablesArrived(ids);
    }

    public static void entityData(String projectId, JsonObject answer) {
        // The toast does not stop delivery; the answer still reaches the markers page.
        if (answer.has("problem")) {
            KineticOverlays.toast(KineticI18n.translatable(answer.get("problem").getAsString()));
        }
        // Delivered to the markers page even when another page is on top of it.
        var markers = KineticGui.findPage(MarkersPage.class);
        if (markers != null) markers.entityDataArrived(projectId, answer);
    }

    public static void result(Component message, boolean success) {
        KineticOverlays.toast(message);
    }

    /**
     * Callers test the result against Listener, so a current page that does not implement it
     * receives nothing.
     */
    private static @Nullable KineticPage listener() {
        return KineticGui.currentPage();
    }
}
