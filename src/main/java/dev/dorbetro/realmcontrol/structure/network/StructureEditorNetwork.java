/*
 * Defines one packet channel for the structure editor: the client-side helpers send requests to
 * the server, and the server handlers answer with JSON snapshots of stored projects, markers and
 * loot tables. Most serverbound handlers first check permission through `denied`. They then load
 * or change state in `ProjectStore`, `ScanService`, `TestPlacement` or `LootTables`, and reply
 * with a `ResultPacket` followed by refreshed list, detail or marker packets. Large JSON fields
 * are compressed on the wire by `readJson`/`writeJson`. Publishing runs on one background thread
 * and returns to the server thread through `server.execute` before it touches players or sends
 * packets.
 */
package dev.dorbetro.realmcontrol.structure.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.network.KineticCompression;
import dev.dorbetro.kineticcore.api.network.NetworkBuffer;
import dev.dorbetro.kineticcore.api.network.NetworkCodec;
import dev.dorbetro.kineticcore.api.network.NetworkVersionPolicy;
import dev.dorbetro.kineticcore.api.network.PacketChannel;
import dev.dorbetro.kineticcore.api.network.ServerPacketContext;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.EntityEdits;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.PlacedDrafts;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.publish.BiomeFilter;
import dev.dorbetro.realmcontrol.structure.publish.LootTables;
import dev.dorbetro.realmcontrol.structure.publish.Publisher;
import dev.dorbetro.realmcontrol.structure.publish.TestPlacement;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Static holder only; the private constructor keeps it from being created, and all state is the
 * shared channel and the publisher thread.
 */
public final class StructureEditorNetwork {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limit on the compressed byte array for every JSON field, used by both readJson and
     * writeJson: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int MAX_JSON_BYTES = 4 * 1024 * 1024;
    /**
     * Limit on the decompressed text, 32 * 1024 * 1024 = 33,554,432 chars, eight times the byte
     * limit so that JSON which compresses well can still be received.
     */
    private static final int MAX_JSON_CHARS = 32 * 1024 * 1024;

    /** Publishing runs on a single background daemon thread. */
    private static final ExecutorService PUBLISHER = Executors.newSingleThreadExecutor(r -> {
        // The named thread makes publish work easy to pick out in thread dumps and log lines.
        Thread thread = new Thread(r, "RealmControl structure publisher");
        // As a daemon thread it does not keep the JVM alive at shutdown; a publish still queued or
        // running at that point is not waited for.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The channel carries protocol string "1" with policy ANY; LayoutNetwork and LootEditorNetwork
     * register their own packets on this same channel object.
     */
    public static final PacketChannel CHANNEL = PacketChannel.create(
            KineticResourceIds.of("realmcontrol", "structure_editor"), "1", NetworkVersionPolicy.ANY);

    private StructureEditorNetwork() {}

    /**
     * Must run before any send on either side. Each numeric id is bound to one record class, so
     * both ends must register the same id for the same class. Each codec pairs the record's write
     * with its static read, which must consume fields in exactly the order write produced them.
     */
    public static void register() {
        // The other editor networks are registered first so their packets share this channel
        // alongside ids 0 to 14.
        LayoutNetwork.register(CHANNEL);
        LootEditorNetwork.register(CHANNEL);
        CHANNEL.registerServerbound(0, SelectionActionPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), SelectionActionPacket::read),
                SelectionActionPacket::handle);
        CHANNEL.registerServerbound(1, ProjectRequestPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), ProjectRequestPacket::read), ProjectRequestPacket::handle);
        CHANNEL.registerServerbound(2, SaveProjectPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), SaveProjectPacket::read), SaveProjectPacket::handle);
        CHANNEL.registerClientbound(3, SelectionPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), SelectionPacket::read), SelectionPacket::handleClient);
        CHANNEL.registerClientbound(4, ProjectsPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), ProjectsPacket::read), ProjectsPacket::handleClient);
        CHANNEL.registerClientbound(5, ProjectDetailPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), ProjectDetailPacket::read), ProjectDetailPacket::handleClient);
        CHANNEL.registerClientbound(6, ScanProgressPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), ScanProgressPacket::read), ScanProgressPacket::handleClient);
        CHANNEL.registerClientbound(7, BiomeCatalogPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), BiomeCatalogPacket::read), BiomeCatalogPacket::handleClient);
        CHANNEL.registerClientbound(8, ResultPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), ResultPacket::read), ResultPacket::handleClient);
        CHANNEL.registerServerbound(9, SaveMarkersPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), SaveMarkersPacket::read), SaveMarkersPacket::handle);
        CHANNEL.registerServerbound(10, CreateTablePacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), CreateTablePacket::read), CreateTablePacket::handle);
        CHANNEL.registerServerbound(11, EntityEditPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), EntityEditPacket::read), EntityEditPacket::handle);
        CHANNEL.registerClientbound(12, MarkersPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), MarkersPacket::read), MarkersPacket::handleClient);
        CHANNEL.registerClientbound(13, LootTablesPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), LootTablesPacket::read), LootTablesPacket::handleClient);
        CHANNEL.registerClientbound(14, EntityDataPacket.class,
                NetworkCodec.of((buf, msg) -> msg.write(buf), EntityDataPacket::read), EntityDataPacket::handleClient);
    }

    /**
     * Client-side helper that asks the server, through LayoutNetwork, to generate layout id at the
     * given structure position.
     */
    public static void generate(String id, BlockPos structure) {
        CHANNEL.sendToServer(new LayoutNetwork.Generate(id, structure));
    }

    /**
     * Sends a projected placement with the final flag set to true; generateAtCoordinates sends the
     * same packet with the flag false.
     */
    public static void placeProjection(String id, BlockPos structure, String dimension, String projectionStamp) {
        CHANNEL.sendToServer(new LayoutNetwork.ProjectedPlacement(
                id, structure, dimension, projectionStamp, true));
    }

    /**
     * Same request as placeProjection except for the final false flag.
     */
    public static void generateAtCoordinates(
            String id,
            BlockPos structure,
            String dimension,
            String projectionStamp
    ) {
        CHANNEL.sendToServer(new LayoutNetwork.ProjectedPlacement(
                id, structure, dimension, projectionStamp, false));
    }

    /**
     * Client-side helper forwarding a layout source, a variant index and a place flag to
     * LayoutNetwork.UseLayout.
     */
    public static void useLayout(String source, int variant, boolean place) {
        CHANNEL.sendToServer(new LayoutNetwork.UseLayout(source, variant, place));
    }

    /**
     * Client-side helper asking the server to inspect a block position and an entity id through
     * LayoutNetwork.Inspect.
     */
    public static void inspect(BlockPos pos, int entityId) {
        CHANNEL.sendToServer(new LayoutNetwork.Inspect(pos, entityId));
    }

    /**
     * Client-side helper; pos may be null and is passed through to Selection.writePos as is.
     */
    public static void selectionAction(SelectionStore.Action action, @Nullable BlockPos pos, int arg, int amount) {
        CHANNEL.sendToServer(new SelectionActionPacket(action, pos, arg, amount));
    }

    /**
     * Client-side helper for every ProjectRequestPacket kind; for PUBLISH_WITH_OPTIONS the name
     * argument carries the save-options JSON.
     */
    public static void request(ProjectRequestPacket.Kind kind, String id, String name) {
        CHANNEL.sendToServer(new ProjectRequestPacket(kind, id, name));
    }

    /**
     * A null cutouts value goes out as the empty string, which applyEdit on the server reads as
     * "no cutout change", so it neither restages nor replaces cutouts for that reason.
     */
    public static void save(StructureProject project, @Nullable Cutouts cutouts) {
        CHANNEL.sendToServer(new SaveProjectPacket(project.id, project.toJson().toString(),
                cutouts == null ? "" : cutouts.toJson().toString()));
    }

    /**
     * Sends the whole markers object; the server merges it by position and does not replace the
     * stored markers outright.
     */
    public static void saveMarkers(String id, Markers markers) {
        CHANNEL.sendToServer(new SaveMarkersPacket(id, markers.toJson().toString()));
    }

    /**
     * Only the first three elements of position are sent, so the array must hold at least three
     * values.
     */
    public static void createTable(String id, String table, LootTables.Kind kind, String source, int[] position) {
        CHANNEL.sendToServer(new CreateTablePacket(
                id, table, kind, source, position[0], position[1], position[2]));
    }

    /** Without fields and raw text the server answers with the saved entity data. */
    public static void editEntity(String id, String key, String baseline, @Nullable JsonObject fields, String raw) {
        // The request object holds key, base, optional fields and raw. On the server an empty base
        // means "start from the published data", and a non-empty raw takes precedence over fields.
        JsonObject json = new JsonObject();
        json.addProperty("key", key);
        json.addProperty("base", baseline);
        if (fields != null) {
            json.add("fields", fields);
        }
        // raw is always added, even when empty, because the server reads it with
        // get("raw").getAsString() whenever a scanned entity exists.
        json.addProperty("raw", raw);
        CHANNEL.sendToServer(new EntityEditPacket(id, json.toString()));
    }

    /**
     * Server-side; the client receives it through EditorClient.result as a message plus success
     * flag.
     */
    public static void result(ServerPlayer player, Component message, boolean ok) {
        CHANNEL.sendToPlayer(player, new ResultPacket(message, ok));
    }

    /**
     * Refreshes the list without asking the client to open the editor.
     */
    public static void sendProjects(ServerPlayer player, @Nullable String focus) {
        sendProjects(player, focus, false);
    }

    /**
     * Builds one JSON snapshot of every stored project, enriched with values computed only on the
     * server. The root holds "projects", "test" when a test placement record exists, "focus" and
     * "open".
     */
    public static void sendProjects(ServerPlayer player, @Nullable String focus, boolean open) {
        JsonArray array = new JsonArray();
        // World key of the player's current level; it is compared with each project's sourceWorld
        // to set origin_in_current_world.
        String here = PlacedDrafts.worldKey(player.level());
        for (StructureProject project : ProjectStore.list()) {
            JsonObject json = project.toJson();
            // Each entry is the project's own JSON plus four derived fields, so the client needs
            // no further request to show them.
            json.addProperty("projection_stamp", ProjectStore.projectionStamp(project));
            json.addProperty("origin_in_current_world", here.equals(project.sourceWorld));
            json.addProperty("cutout_count", ProjectStore.cutouts(project.id).count());
            // A project counts as scanning while either a scan or a test placement for its id is
            // running.
            json.addProperty("scanning", ScanService.busy(project.id) || TestPlacement.busy(project.id));
            array.add(json);
        }
        JsonObject root = new JsonObject();
        root.add("projects", array);
        // The test record is global to the server, not per project, so it is attached once at the
        // root.
        TestPlacement.Record test = TestPlacement.record(player.level().getServer());
        if (test != null) {
            root.add("test", test.toJson());
        }
        // A null focus is sent as "", so the client sees an empty string rather than a missing
        // key.
        root.addProperty("focus", focus == null ? "" : focus);
        root.addProperty("open", open);
        CHANNEL.sendToPlayer(player, new ProjectsPacket(root.toString()));
    }

    /**
     * Shows the normal detail view, not the generation view.
     */
    private static void sendDetail(ServerPlayer player, String id) {
        sendDetail(player, id, false);
    }

    /**
     * Sends the project together with its stored cutouts. When generation is true the client opens
     * the generation view instead of the detail view, though the cutouts are still sent.
     */
    private static void sendDetail(ServerPlayer player, String id, boolean generation) {
        StructureProject project = ProjectStore.load(id);
        // An unknown id produces a failure result and no detail packet.
        if (project == null) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
            return;
        }
        CHANNEL.sendToPlayer(player, new ProjectDetailPacket(
                project.toJson().toString(), ProjectStore.cutouts(id).toJson().toString(), generation));
    }

    /**
     * Sends the project, its markers and the current state of every loot table those markers
     * reference, along with focus and open for the client view.
     */
    public static void sendMarkers(ServerPlayer player, String id, String focus, boolean open) {
        StructureProject project = ProjectStore.load(id);
        // Same unknown-project reply as sendDetail, so no markers packet follows.
        if (project == null) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
            return;
        }
        Markers markers = ProjectStore.markers(id);
        CHANNEL.sendToPlayer(player, new MarkersPacket(
                project.toJson().toString(),
                markers.toJson().toString(),
                tableStates(player.level().getServer(), markers.tables()).toString(),
                focus, open));
    }

    /**
     * Returns one object keyed by table id, each holding exists, weighted_editable and the missing
     * item list. A table listed twice ends up as a single key, because JsonObject.add replaces an
     * existing member of the same name.
     */
    private static JsonObject tableStates(MinecraftServer server, List<String> tables) {
        JsonObject states = new JsonObject();
        for (String table : tables) {
            JsonObject state = new JsonObject();
            state.addProperty("exists", LootTables.exists(server, table));
            // weighted_editable only reflects whether readWeighted succeeded; the data it read is
            // discarded here.
            state.addProperty("weighted_editable", LootTables.readWeighted(server, table).success());
            JsonArray missing = new JsonArray();
            LootTables.missingItems(table).forEach(missing::add);
            state.add("missing", missing);
            states.add(table, state);
        }
        return states;
    }

    /** Re-reads the scanned entity or applies a form or raw edit and sends the resulting data back. */
    private static void editEntity(ServerPlayer player, String id, String body) {
        // The body is parsed and its key is read before the try block, so a body that is not a
        // JSON object, or one without "key", throws out of this method instead of producing a
        // problem reply.
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String stableKey = request.get("key").getAsString();
        JsonObject result = new JsonObject();
        result.addProperty("key", stableKey);
        StructureProject project = ProjectStore.load(id);
        // mark is null both when the project no longer exists and when no entity mark has this
        // key; either way the reply is "missing".
        Markers.EntityMark mark = project == null ? null : ProjectStore.markers(id).entityByKey(stableKey);
        try {
            // A missing scan of the entity also yields the "missing" problem, checked before any
            // base or raw field is read.
            CompoundTag scanned = mark == null ? null : EntityEdits.scanned(project, mark);
            if (scanned == null) {
                result.addProperty("problem", "msg.realmcontrol.structure.entity.missing");
            } else {
                String baseline = request.get("base").getAsString();
                String raw = request.get("raw").getAsString();
                // An empty baseline starts from the published data for this mark; otherwise the
                // client's baseline text is parsed, and a parse result of null ends as "invalid".
                CompoundTag nbt = baseline.isEmpty() ? EntityEdits.published(scanned, mark) : EntityEdits.parse(baseline);
                ServerLevel level = player.level();
                // Raw text replaces the baseline entirely, and fields are then ignored. The parsed
                // tag is kept only if EntityEdits.loads accepts it for the mark's entity type.
                if (!raw.isEmpty()) {
                    nbt = EntityEdits.parse(raw);
                    if (nbt != null && !EntityEdits.loads(level, mark.type, nbt)) {
                        nbt = null;
                    }
                } else if (nbt != null && request.has("fields")) {
                    nbt = EntityEdits.apply(level, mark.type, nbt, request.getAsJsonObject("fields"));
                }
                // The cleaned text is what gets checked against MAX_DATA and sent back; a null tag
                // or a null clean result both report "invalid".
                String clean = nbt == null ? null : EntityEdits.clean(nbt);
                if (clean == null) {
                    result.addProperty("problem", "msg.realmcontrol.structure.entity.invalid");
                } else if (clean.length() > Markers.EntityMark.MAX_DATA) {
                    result.addProperty("problem", "msg.realmcontrol.structure.entity.too_large");
                } else {
                    result.addProperty("data", clean);
                    // changed is true whenever raw or fields were supplied, even if the result
                    // equals the baseline.
                    result.addProperty("changed", !raw.isEmpty() || request.has("fields"));
                }
                // The cleaned scanned data goes with every reply that found a scan, including
                // replies that carry a problem, so the client can still show the original.
                result.addProperty("scanned", EntityEdits.clean(scanned));
            }
        } catch (IOException | RuntimeException e) {
            result.addProperty("problem", "msg.realmcontrol.structure.entity.invalid");
        }
        // The reply is keyed by project id, and the stable key inside it lets the client match it
        // to the entity being edited.
        CHANNEL.sendToPlayer(player, new EntityDataPacket(id, result.toString()));
    }

    /**
     * Merges the edited markers into the stored ones, matched by position. Invalid table ids keep
     * the previous table and invalid or oversized entity data is dropped.
     */
    private static void saveMarkers(ServerPlayer player, String id, String body) {
        // Saving is refused while ScanService reports this project as sealing, before anything is
        // loaded or parsed.
        if (ScanService.sealing(id)) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
            return;
        }
        StructureProject project = ProjectStore.load(id);
        if (project == null) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
            return;
        }
        // Only edits whose position matches a stored marker are used. Client entries at other
        // positions are ignored, and stored markers without a matching edit keep their values.
        Markers edits = Markers.fromJson(JsonParser.parseString(body).getAsJsonObject());
        Markers kept = ProjectStore.markers(id);
        for (Markers.Container current : kept.containers) {
            Markers.Container edit = edits.container(current.x, current.y, current.z);
            if (edit == null) {
                continue;
            }
            // The table id is trimmed and lower-cased first, so " Foo:Bar " becomes "foo:bar". A
            // blank result clears the table, and an id failing validId keeps the previous table.
            String table = edit.table.trim().toLowerCase(Locale.ROOT);
            current.table = table.isEmpty() || StructureProject.validId(table) ? table : current.table;
            // Only lootable containers take the edited mode; every other container is forced to
            // "keep".
            current.mode = current.lootable ? edit.mode : "keep";
        }
        for (Markers.Spawner current : kept.spawners) {
            Markers.Spawner edit = edits.spawner(current.x, current.y, current.z);
            if (edit == null) {
                continue;
            }
            current.mode = edit.mode;
            // The mob list is copied so the stored marker does not share a list with the parsed
            // edits.
            current.mobs = new ArrayList<>(edit.mobs);
            // Spawner numbers are copied exactly as sent; no range or ordering checks between min
            // and max delay are made here.
            current.minDelay = edit.minDelay;
            current.maxDelay = edit.maxDelay;
            current.count = edit.count;
            current.maxNearby = edit.maxNearby;
            current.playerRange = edit.playerRange;
            current.spawnRange = edit.spawnRange;
        }
        // Unlike the per-position merges, entityTypes is replaced as a whole by the client's
        // value.
        kept.entityTypes = edits.entityTypes;
        for (Markers.EntityMark current : kept.entities) {
            // Entities are matched by type as well as position, so two marks at one position with
            // different types stay separate.
            Markers.EntityMark edit = edits.entity(current.type, current.x, current.y, current.z);
            if (edit == null) {
                continue;
            }
            current.keep = edit.keep;
            // Entity data is kept only when it is present, no longer than MAX_DATA and parseable;
            // otherwise it becomes null.
            current.data = edit.data != null && edit.data.length() <= Markers.EntityMark.MAX_DATA
                    && EntityEdits.parse(edit.data) != null ? edit.data : null;
        }
        try {
            // Markers are written first; if that throws, the project status is left as it was.
            ProjectStore.saveMarkers(id, kept);
            // Only a published project moves to modified; drafts and other statuses are left
            // alone.
            if ("published".equals(project.status)) {
                project.status = "modified";
                ProjectStore.save(project);
            }
        } catch (IOException e) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())), false);
            return;
        }
        result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.saved", project.name), true);
        // After a successful save the markers view is refreshed without reopening it, followed by
        // the project list.
        sendMarkers(player, id, "", false);
        sendProjects(player, null);
    }

    /**
     * Shared by CREATE and RESCAN. A rescan reads the region and dimension from the stored
     * project, while a create takes them from the player's current selection.
     */
    private static void startScan(ServerPlayer player, String id, String name, boolean rescan) {
        // The id is normalised before validation and lookup, so " Tower " is handled as "tower".
        id = id.trim().toLowerCase(Locale.ROOT);

        if (!StructureProject.validId(id)) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.bad_id", id), false);
            return;
        }

        // A rescan passes no cutouts; only a new project takes the selection's cutout boxes.
        List<Selection.Box> cutouts = List.of();
        Selection.Box box;
        ServerLevel level;
        if (rescan) {
            StructureProject project = ProjectStore.load(id);
            if (project == null) {
                result(player, KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", id), false);
                return;
            }

            // A malformed dimension string gives a null id, and an unloaded dimension gives a null
            // level; both report no_dimension.
            Identifier dimension = Identifier.tryParse(project.dimension);
            level = dimension == null ? null
                    : player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));

            if (level == null) {
                result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.no_dimension", project.dimension), false);
                return;
            }

            // The box is rebuilt from the stored origin and size, and a null result is reported as
            // out of bounds.
            box = Selection.fromOrigin(project.origin, project.size);
            if (box == null) {
                result(player, KineticI18n.translatable("msg.realmcontrol.structure.selection.out_of_bounds"), false);
                return;
            }
        } else {
            // Creating over an existing id is refused, so an existing project can only be
            // rescanned.
            if (ProjectStore.exists(id)) {
                result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.exists", id), false);
                return;
            }

            Selection selection = SelectionStore.get(player);
            box = selection.region();
            level = player.level();
            cutouts = selection.cutouts;
        }

        // Checked after both branches, so neither create nor rescan starts while a test placement
        // for this id is running.
        if (TestPlacement.busy(id)) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.test.busy"), false);
            return;
        }

        // From here ScanService owns the scan and its progress reporting.
        ScanService.start(player, id, name, level, box, cutouts);
    }

    /**
     * Runs the publish off the server thread. The server and the player's UUID are captured up
     * front, and the player is looked up again by UUID each time, because they may leave while the
     * publish runs.
     */
    private static void publish(ServerPlayer player, String id, @Nullable String options) {
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();

        // The single-thread executor runs publishes one at a time in submit order; a second
        // request waits for the first to finish.
        PUBLISHER.execute(() -> {
            // A one-element array lets the progress lambda update the time of its last report.
            long[] lastReport = {0L};

            Publisher.Outcome outcome;
            try {
                outcome = Publisher.publish(server, id, share -> {
                    // Progress reports are throttled to one every 100 ms.
                    long now = System.nanoTime();
                    // 100_000_000 ns is 100 ms; reports inside that window are dropped, so
                    // intermediate shares may be skipped, and the final done packet reports share
                    // 1.
                    if (now - lastReport[0] < 100_000_000L) {
                        return;
                    }
                    lastReport[0] = now;
                    // The packet is sent from the server thread; a missing player is skipped
                    // silently.
                    server.execute(() -> {
                        ServerPlayer target = server.getPlayerList().getPlayer(owner);
                        if (target != null) {
                            CHANNEL.sendToPlayer(target,
                                    new ScanProgressPacket(id, share, -1, false, null));
                        }
                    });
                }, options);
            } catch (IOException | RuntimeException e) {
                // Both I/O and runtime failures become a failed outcome carrying the exception
                // message, and are logged with the stack trace.
                LOGGER.warn("Publishing structure project {} failed", id, e);
                outcome = new Publisher.Outcome(false, KineticI18n.translatable(
                        "msg.realmcontrol.structure.publish.failed", String.valueOf(e.getMessage())));
            }

            // Copied into an effectively final local because outcome is assigned in two branches
            // and the lambda needs a single value.
            Publisher.Outcome result = outcome;
            server.execute(() -> {
                ServerPlayer target = server.getPlayerList().getPlayer(owner);
                // If the owner has left, no completion reply is sent to anyone.
                if (target == null) {
                    return;
                }

                // The done packet reports a share of 1; its message is set only on failure.
                CHANNEL.sendToPlayer(target, new ScanProgressPacket(id, 1f, -1, true,
                        result.success() ? null : result.message()));
                result(target, result.message(), result.success());
                // The list is refreshed and focused on the published project.
                sendProjects(target, id);
            });
        });
    }

    /**
     * Parses the client's draft, applies it to the stored project and reports the outcome. List
     * and detail are sent only on success, and a malformed JSON body throws to the packet handler.
     */
    private static void saveProject(ServerPlayer player, String projectJson, String cutoutsJson) {
        StructureProject draft = StructureProject.fromJson(JsonParser.parseString(projectJson).getAsJsonObject());
        Publisher.Outcome outcome = applyEdit(player.level().getServer(), draft, cutoutsJson);
        result(player, outcome.message(), outcome.success());
        if (!outcome.success()) {
            return;
        }
        sendProjects(player, draft.id);
        sendDetail(player, draft.id);
    }

    /**
     * Applies an edit of a stored project and saves it. Changes to air, ignored blocks, save options
     * or cutouts mark a published project as modified; generation and embed changes are passed on
     * to the publisher. The embed is clamped to the project height.
     */
    public static Publisher.Outcome applyEdit(MinecraftServer server, StructureProject edited, String cutoutsJson) {
        // Edits are refused while the project is sealing, as in saveMarkers.
        if (ScanService.sealing(edited.id)) {
            return new Publisher.Outcome(false, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"));
        }

        StructureProject project = ProjectStore.load(edited.id);
        if (project == null) {
            return new Publisher.Outcome(false, KineticI18n.translatable("msg.realmcontrol.structure.publish.unknown", edited.id));
        }

        // restage is true when air, ignored blocks or save options differ, or when any cutouts
        // payload came with the edit. Save options are compared as JSON, so equal content counts
        // as unchanged.
        boolean restage = !project.air.equals(edited.air)
                || !project.ignoreBlocks.equals(edited.ignoreBlocks)
                || !project.save.toJson().equals(edited.save.toJson())
                || !cutoutsJson.isEmpty();
        // reseat is true when the generation settings, compared as JSON, or the embed depth
        // differ; it is handed to the publisher and does not change status here.
        boolean reseat = !project.generation.toJson().equals(edited.generation.toJson())
                || project.embed != edited.embed;
        // A thumbnail refresh is needed when new cutouts arrived or the save options' cutouts
        // setting flipped.
        boolean newCutouts = !cutoutsJson.isEmpty()
                || project.save.cutouts != edited.save.cutouts;

        // Only the fields assigned below are taken from the edit; id, origin, size and status come
        // from the stored copy.
        project.name = edited.name.isBlank() ? project.id : edited.name;
        // Clamped to 0..height, for example with a height of 12 an embed of 20 becomes 12 and -3
        // becomes 0.
        project.embed = Math.max(0, Math.min(project.size[1], edited.embed));
        project.air = edited.air;
        project.ignoreBlocks = edited.ignoreBlocks;
        project.generation = edited.generation;
        project.save = edited.save;
        // Only a published project becomes modified, and only for restaging changes.
        if (restage && "published".equals(project.status)) {
            project.status = "modified";
        }

        try {
            // An empty payload passes null to the publisher, meaning the stored cutouts are kept.
            Cutouts cutouts = cutoutsJson.isEmpty()
                    ? null : Cutouts.fromJson(JsonParser.parseString(cutoutsJson).getAsJsonObject());
            Publisher.Outcome outcome = Publisher.saveEdits(server, project, reseat, cutouts);
            // A failed outcome returns before the thumbnail is dropped.
            if (outcome != null && !outcome.success()) {
                return outcome;
            }
            // The thumbnail is only dropped when the cutouts change.
            if (newCutouts) {
                StructureThumbnailService.forgetPicture(server, ProjectPreview.PREFIX + project.id);
            }
            // A successful outcome from the publisher replaces the generic "saved" message.
            if (outcome != null) {
                return outcome;
            }
        } catch (IOException e) {
            return new Publisher.Outcome(false, KineticI18n.translatable(
                    "msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())));
        }
        return new Publisher.Outcome(true,
                KineticI18n.translatable("msg.realmcontrol.structure.project.saved", project.name));
    }

    /** Copies the selection's cutout boxes, clipped to the project bounds, into the project's cutouts. */
    private static void importCutouts(ServerPlayer player, String id) {
        // Importing is refused while the project is sealing.
        if (ScanService.sealing(id)) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
            return;
        }

        // An unknown project returns without any reply to the player.
        StructureProject project = ProjectStore.load(id);
        if (project == null) {
            return;
        }

        Selection selection = SelectionStore.get(player);
        Cutouts ledger = ProjectStore.cutouts(id);
        int added = 0;
        for (Selection.Box cutout : selection.cutouts) {
            // Each box is shifted into project-relative coordinates and clipped to the project.
            // For origin (100,64,100), size (10,8,10) and a cutout from (95,60,105) to
            // (104,70,120), this gives min (0,0,5) and max (4,7,9).
            int minX = Math.max(cutout.min().getX() - project.origin[0], 0);
            int minY = Math.max(cutout.min().getY() - project.origin[1], 0);
            int minZ = Math.max(cutout.min().getZ() - project.origin[2], 0);
            int maxX = Math.min(cutout.max().getX() - project.origin[0], project.size[0] - 1);
            int maxY = Math.min(cutout.max().getY() - project.origin[1], project.size[1] - 1);
            int maxZ = Math.min(cutout.max().getZ() - project.origin[2], project.size[2] - 1);
            // Boxes left empty after clipping are skipped, as are any boxes once the ledger holds
            // MAX_BOXES.
            if (minX > maxX || minY > maxY || minZ > maxZ || ledger.boxes.size() >= Cutouts.MAX_BOXES) {
                continue;
            }

            // Labels are "#" plus the new count, so a ledger with two boxes gets "#3" next.
            ledger.boxes.add(new Cutouts.Box("#" + (ledger.boxes.size() + 1), minX, minY, minZ, maxX, maxY, maxZ, false));
            added++;
        }

        try {
            // The ledger is saved even when nothing was added.
            ProjectStore.saveCutouts(id, ledger);
        } catch (IOException e) {
            result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())), false);
            return;
        }

        // The result counts as success only when at least one box was added, and only then is the
        // cached thumbnail dropped.
        result(player, KineticI18n.translatable("msg.realmcontrol.structure.cutout.imported", added), added > 0);
        if (added > 0) {
            StructureThumbnailService.forgetPicture(player.level().getServer(), ProjectPreview.PREFIX + id);
        }
        sendDetail(player, id);
    }

    /**
     * Returns true and tells the player when StructureEditorModule does not allow them; callers
     * return immediately in that case.
     */
    private static boolean denied(ServerPlayer player) {
        if (StructureEditorModule.allowed(player)) {
            return false;
        }

        result(player, KineticI18n.translatable("msg.realmcontrol.structure.no_permission"), false);
        return true;
    }

    /**
     * Reads a compressed byte array of at most MAX_JSON_BYTES and decompresses it to at most
     * MAX_JSON_CHARS characters.
     */
    private static String readJson(NetworkBuffer buf) {
        return KineticCompression.decompressUtf8(buf.readByteArray(MAX_JSON_BYTES), MAX_JSON_CHARS);
    }

    private static void writeJson(NetworkBuffer buf, String json) {
        // Compresses the text with the same byte cap that the reader enforces.
        buf.writeByteArray(KineticCompression.compressUtf8(json, MAX_JSON_BYTES), MAX_JSON_BYTES);
    }

    /**
     * Carries one selection edit. Its handler forwards the sender and all fields to
     * SelectionStore.apply and does not call denied itself.
     */
    public record SelectionActionPacket(
            SelectionStore.Action action,
            @Nullable BlockPos pos,
            int arg,
            int amount
    ) {
        static SelectionActionPacket read(NetworkBuffer buf) {
            // Field order must mirror write: action, position, then arg as a var int and amount as
            // a fixed int.
            return new SelectionActionPacket(
                    buf.readEnum(SelectionStore.Action.class),
                    Selection.readPos(buf),
                    buf.readVarInt(),
                    buf.readInt());
        }

        void write(NetworkBuffer buf) {
            buf.writeEnum(action);
            Selection.writePos(buf, pos);
            buf.writeVarInt(arg);
            buf.writeInt(amount);
        }

        void handle(ServerPacketContext ctx) {
            SelectionStore.apply(ctx.sender(), action, pos, arg, amount);
        }
    }

    /**
     * Generic request keyed by kind. The id allows 256 chars, and name allows 8192 because
     * PUBLISH_WITH_OPTIONS uses it for save-options JSON.
     */
    public record ProjectRequestPacket(ProjectRequestPacket.Kind kind, String id, String name) {
        public enum Kind {
            OPEN_EDITOR, LIST, DETAIL, CREATE, RESCAN, CANCEL_SCAN, DELETE, PUBLISH, BIOMES, IMPORT_CUTOUTS,
            MARKERS, OPEN_MARKERS, LOOT_TABLES, OPEN_GENERATION, TEST_PLACE, TEST_UNDO, PUBLISH_WITH_OPTIONS
        }

        static ProjectRequestPacket read(NetworkBuffer buf) {
            return new ProjectRequestPacket(
                    buf.readEnum(Kind.class),
                    buf.readUtf(256),
                    buf.readUtf(8192));
        }

        void write(NetworkBuffer buf) {
            buf.writeEnum(kind);
            buf.writeUtf(id, 256);
            buf.writeUtf(name, 8192);
        }

        void handle(ServerPacketContext ctx) {
            ServerPlayer player = ctx.sender();
            // Permission is checked once, before every kind is dispatched.
            if (denied(player)) {
                return;
            }

            switch (kind) {
                // A blank id means no focus; OPEN_EDITOR also asks the client to open the editor.
                case OPEN_EDITOR -> StructureEditorNetwork.sendProjects(player, id.isBlank() ? null : id, true);
                case LIST -> StructureEditorNetwork.sendProjects(player, id.isBlank() ? null : id);
                case DETAIL -> StructureEditorNetwork.sendDetail(player, id);
                case CREATE -> StructureEditorNetwork.startScan(player, id, name, false);
                case RESCAN -> StructureEditorNetwork.startScan(player, id, name, true);
                case CANCEL_SCAN -> {
                    // Both a scan and a test placement for the id are cancelled, whichever is
                    // running.
                    ScanService.cancel(player, id);
                    TestPlacement.cancel(player, id);
                }
                case DELETE -> {
                    // Deleting is refused while a scan or test placement is running, and no list
                    // refresh follows in that case.
                    if (ScanService.busy(id) || TestPlacement.busy(id)) {
                        StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
                        return;
                    }

                    try {
                        ProjectStore.delete(id);
                        // Uses forget here, whereas edits use forgetPicture.
                        StructureThumbnailService.forget(player.level().getServer(), ProjectPreview.PREFIX + id);
                        StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.deleted", id), true);
                    } catch (IOException e) {
                        StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())), false);
                    }
                    // The list is refreshed after both a successful delete and an I/O failure.
                    StructureEditorNetwork.sendProjects(player, null);
                }
                // A plain publish passes no options to the publisher.
                case PUBLISH -> StructureEditorNetwork.publish(player, id, null);
                case BIOMES -> StructureEditorNetwork.CHANNEL.sendToPlayer(player,
                        new StructureEditorNetwork.BiomeCatalogPacket(
                                BiomeFilter.catalog(player.level().getServer()).toString()));
                case IMPORT_CUTOUTS -> StructureEditorNetwork.importCutouts(player, id);
                // For marker requests the name field is used as the focus string.
                case MARKERS -> StructureEditorNetwork.sendMarkers(player, id, name, false);
                case OPEN_MARKERS -> {
                    // The list is sent before the markers so the client already has the projects
                    // when the marker view opens.
                    StructureEditorNetwork.sendProjects(player, null);
                    StructureEditorNetwork.sendMarkers(player, id, name, true);
                }
                case LOOT_TABLES -> {
                    JsonArray ids = new JsonArray();
                    LootTables.ids(player.level().getServer()).forEach(ids::add);
                    StructureEditorNetwork.CHANNEL.sendToPlayer(player, new LootTablesPacket(ids.toString()));
                }
                // Sends the detail with the generation flag set, so the client opens the
                // generation view.
                case OPEN_GENERATION -> StructureEditorNetwork.sendDetail(player, id, true);
                case TEST_PLACE -> TestPlacement.place(player, id);
                case TEST_UNDO -> TestPlacement.undo(player);
                case PUBLISH_WITH_OPTIONS -> {
                    // The name field carries the save options as JSON here.
                    StructureProject project = ProjectStore.load(id);
                    if (project == null) {
                        StructureEditorNetwork.result(player, KineticI18n.translatable(
                                "msg.realmcontrol.structure.publish.unknown", id), false);
                        return;
                    }
                    try {
                        project.save = StructureProject.SaveOptions.fromJson(
                                JsonParser.parseString(name).getAsJsonObject());
                        Publisher.Outcome saved = StructureEditorNetwork
                                .applyEdit(player.level().getServer(), project, "");
                        if (saved.success()) {
                            // The publisher receives the options re-serialized from the parsed
                            // object, not the raw text the client sent.
                            StructureEditorNetwork.publish(player, id, project.save.toJson().toString());
                        } else {
                            // On failure a done progress packet with share 0 is sent as well, so a
                            // progress display tracking this publish is closed.
                            StructureEditorNetwork.CHANNEL.sendToPlayer(player, new ScanProgressPacket(
                                    id, 0f, -1, true, saved.message()));
                            StructureEditorNetwork.result(player, saved.message(), false);
                        }
                    } catch (RuntimeException e) {
                        StructureEditorNetwork.result(player, KineticI18n.translatable(
                                "msg.realmcontrol.structure.project.save_failed", e.getMessage()), false);
                    }
                }
            }
        }
    }

    /**
     * Carries the project and cutouts JSON, both compressed, with an empty cutouts string meaning
     * no cutout change.
     */
    public record SaveProjectPacket(String id, String projectJson, String cutoutsJson) {
        static SaveProjectPacket read(NetworkBuffer buf) {
            return new SaveProjectPacket(
                    buf.readUtf(256),
                    StructureEditorNetwork.readJson(buf),
                    StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(id, 256);
            StructureEditorNetwork.writeJson(buf, projectJson);
            StructureEditorNetwork.writeJson(buf, cutoutsJson);
        }

        void handle(ServerPacketContext ctx) {
            ServerPlayer player = ctx.sender();
            if (denied(player)) {
                return;
            }

            // Runtime failures such as malformed JSON are turned into a save_failed result.
            try {
                StructureEditorNetwork.saveProject(player, projectJson, cutoutsJson);
            } catch (RuntimeException e) {
                StructureEditorNetwork.result(player, KineticI18n.translatable(
                        "msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())), false);
            }
        }
    }

    /**
     * Carries the full edited markers JSON for the merge in saveMarkers.
     */
    public record SaveMarkersPacket(String id, String markersJson) {
        static SaveMarkersPacket read(NetworkBuffer buf) {
            return new SaveMarkersPacket(buf.readUtf(256), StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(id, 256);
            StructureEditorNetwork.writeJson(buf, markersJson);
        }

        void handle(ServerPacketContext ctx) {
            ServerPlayer player = ctx.sender();
            if (denied(player)) {
                return;
            }
            // Runtime failures during the merge, including malformed JSON, are reported as
            // save_failed.
            try {
                StructureEditorNetwork.saveMarkers(player, id, markersJson);
            } catch (RuntimeException e) {
                StructureEditorNetwork.result(player, KineticI18n.translatable(
                        "msg.realmcontrol.structure.project.save_failed", String.valueOf(e.getMessage())), false);
            }
        }
    }

    /**
     * Requests a new loot table; x, y and z are sent as var ints and passed on as a three-element
     * position.
     */
    public record CreateTablePacket(
            String projectId, String table, LootTables.Kind kind, String source, int x, int y, int z
    ) {
        static CreateTablePacket read(NetworkBuffer buf) {
            return new CreateTablePacket(
                    buf.readUtf(256), buf.readUtf(256), buf.readEnum(LootTables.Kind.class),
                    buf.readUtf(256), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(projectId, 256);
            buf.writeUtf(table, 256);
            buf.writeEnum(kind);
            buf.writeUtf(source, 256);
            buf.writeVarInt(x);
            buf.writeVarInt(y);
            buf.writeVarInt(z);
        }

        void handle(ServerPacketContext ctx) {
            ServerPlayer player = ctx.sender();
            if (denied(player)) {
                return;
            }
            // The table id is trimmed and lower-cased before creation and in the success message.
            String id = table.trim().toLowerCase(Locale.ROOT);
            Component problem = LootTables.create(player.level().getServer(), id, kind,
                    source, projectId, new int[]{x, y, z});
            // LootTables.create returns a problem component on failure and null on success.
            if (problem != null) {
                StructureEditorNetwork.result(player, problem, false);
                return;
            }
            StructureEditorNetwork.result(player, KineticI18n.translatable(
                    "msg.realmcontrol.structure.loot.created", id), true);
            // On success the full loot table id list is re-sent so the client sees the new table.
            JsonArray ids = new JsonArray();
            LootTables.ids(player.level().getServer()).forEach(ids::add);
            CHANNEL.sendToPlayer(player, new LootTablesPacket(ids.toString()));
        }
    }

    /**
     * Carries the entity edit request JSON built by the client-side editEntity.
     */
    public record EntityEditPacket(String id, String json) {
        static EntityEditPacket read(NetworkBuffer buf) {
            return new EntityEditPacket(buf.readUtf(256), StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(id, 256);
            StructureEditorNetwork.writeJson(buf, json);
        }

        void handle(ServerPacketContext ctx) {
            ServerPlayer player = ctx.sender();
            if (denied(player)) {
                return;
            }
            StructureEditorNetwork.editEntity(player, id, json);
        }
    }

    /**
     * Three compressed JSON fields, then focus with an 8192 limit and the open flag.
     */
    public record MarkersPacket(
            String projectJson, String markersJson, String tablesJson, String focus, boolean open
    ) {
        static MarkersPacket read(NetworkBuffer buf) {
            return new MarkersPacket(StructureEditorNetwork.readJson(buf),
                    StructureEditorNetwork.readJson(buf), StructureEditorNetwork.readJson(buf),
                    buf.readUtf(8192), buf.readBoolean());
        }

        void write(NetworkBuffer buf) {
            StructureEditorNetwork.writeJson(buf, projectJson);
            StructureEditorNetwork.writeJson(buf, markersJson);
            StructureEditorNetwork.writeJson(buf, tablesJson);
            buf.writeUtf(focus, 8192);
            buf.writeBoolean(open);
        }

        /**
         * All three JSON fields are parsed on the client before being handed to EditorClient.
         */
        void handleClient() {
            EditorClient.markers(
                    StructureProject.fromJson(JsonParser.parseString(projectJson).getAsJsonObject()),
                    Markers.fromJson(JsonParser.parseString(markersJson).getAsJsonObject()),
                    JsonParser.parseString(tablesJson).getAsJsonObject(), focus, open);
        }
    }

    public record LootTablesPacket(String json) {
        static LootTablesPacket read(NetworkBuffer buf) {
            return new LootTablesPacket(StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            StructureEditorNetwork.writeJson(buf, json);
        }

        /**
         * The payload is a JSON array of strings, as built by the LOOT_TABLES branch and
         * CreateTablePacket.
         */
        void handleClient() {
            List<String> ids = new ArrayList<>();
            JsonParser.parseString(json).getAsJsonArray().forEach(value -> ids.add(value.getAsString()));
            EditorClient.lootTables(ids);
        }
    }

    public record EntityDataPacket(String id, String json) {
        static EntityDataPacket read(NetworkBuffer buf) {
            return new EntityDataPacket(buf.readUtf(256), StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(id, 256);
            StructureEditorNetwork.writeJson(buf, json);
        }

        /**
         * Passes the project id and the parsed reply object built by the server-side editEntity.
         */
        void handleClient() {
            EditorClient.entityData(id, JsonParser.parseString(json).getAsJsonObject());
        }
    }

    /**
     * Encoding of the selection is left to Selection.read and write.
     */
    public record SelectionPacket(Selection selection) {
        static SelectionPacket read(NetworkBuffer buf) {
            return new SelectionPacket(Selection.read(buf));
        }

        void write(NetworkBuffer buf) {
            selection.write(buf);
        }

        void handleClient() {
            EditorClient.selection(selection);
        }
    }

    public record ProjectsPacket(String json) {
        static ProjectsPacket read(NetworkBuffer buf) {
            return new ProjectsPacket(StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            StructureEditorNetwork.writeJson(buf, json);
        }

        /**
         * The object holds projects, optional test, focus and open, as built by sendProjects.
         */
        void handleClient() {
            EditorClient.projects(JsonParser.parseString(json).getAsJsonObject());
        }
    }

    public record ProjectDetailPacket(
            String projectJson, String cutoutsJson, boolean openGeneration
    ) {
        static ProjectDetailPacket read(NetworkBuffer buf) {
            return new ProjectDetailPacket(
                    StructureEditorNetwork.readJson(buf),
                    StructureEditorNetwork.readJson(buf),
                    buf.readBoolean());
        }

        void write(NetworkBuffer buf) {
            StructureEditorNetwork.writeJson(buf, projectJson);
            StructureEditorNetwork.writeJson(buf, cutoutsJson);
            buf.writeBoolean(openGeneration);
        }

        /**
         * Cutouts are parsed only for the detail view; the generation view receives the project
         * alone.
         */
        void handleClient() {
            StructureProject project = StructureProject.fromJson(JsonParser.parseString(projectJson).getAsJsonObject());
            if (openGeneration) {
                EditorClient.openGeneration(project);
            } else {
                EditorClient.detail(project, Cutouts.fromJson(JsonParser.parseString(cutoutsJson).getAsJsonObject()));
            }
        }
    }

    /**
     * share is the fraction of work done, waiting may be -1, and message is optional, preceded on
     * the wire by a presence flag.
     */
    public record ScanProgressPacket(
            String id, float share, int waiting, boolean done, @Nullable Component message
    ) {
        static ScanProgressPacket read(NetworkBuffer buf) {
            String id = buf.readUtf(256);
            float share = buf.readFloat();
            // Undoes the shift applied in write, so a wire value of 0 reads back as -1 and 5 reads
            // back as 4.
            int waiting = buf.readVarInt() - 1;
            boolean done = buf.readBoolean();
            // The boolean tells whether a component follows.
            return new ScanProgressPacket(id, share, waiting, done, buf.readBoolean() ? buf.readComponent() : null);
        }

        void write(NetworkBuffer buf) {
            buf.writeUtf(id, 256);
            buf.writeFloat(share);
            // Shifted by one so -1 fits the unsigned var int.
            buf.writeVarInt(waiting + 1);
            buf.writeBoolean(done);
            buf.writeBoolean(message != null);
            if (message != null) {
                buf.writeComponent(message);
            }
        }

        void handleClient() {
            EditorClient.progress(this);
        }
    }

    /**
     * Carries the biome catalog JSON built by BiomeFilter.catalog.
     */
    public record BiomeCatalogPacket(String json) {
        static BiomeCatalogPacket read(NetworkBuffer buf) {
            return new BiomeCatalogPacket(StructureEditorNetwork.readJson(buf));
        }

        void write(NetworkBuffer buf) {
            StructureEditorNetwork.writeJson(buf, json);
        }

        void handleClient() {
            EditorClient.biomes(JsonParser.parseString(json).getAsJsonObject());
        }
    }

    /**
     * Message plus success flag, used for every result reported to the editor client.
     */
    public record ResultPacket(Component message, boolean success) {
        static ResultPacket read(NetworkBuffer buf) {
            return new ResultPacket(buf.readComponent(), buf.readBoolean());
        }

        void write(NetworkBuffer buf) {
            buf.writeComponent(message);
            buf.writeBoolean(success);
        }

        void handleClient() {
            EditorClient.result(message, success);
        }
    }
}
