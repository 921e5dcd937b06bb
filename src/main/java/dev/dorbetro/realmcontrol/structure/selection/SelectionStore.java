/*
 * Keeps every player's selections on the server in a static map keyed by player UUID, then by
 * dimension id, guarded by the class monitor. Edits arrive through apply, which checks permission
 * and reach and mutates the selection under that lock. It then sends an overlay message, syncs the
 * selection to that player alone and rewrites the whole store to disk. load replaces the map from
 * a JSON file in the world folder, and save writes it back through a temporary file, skipping
 * empty selections. get creates missing entries on demand, so even a sync can add empty
 * selections, which save later leaves out.
 */
package dev.dorbetro.realmcontrol.structure.selection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Per-player, per-dimension selections kept on the server.
 * Changes are pushed to the owner only.
 */
public final class SelectionStore {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Maximum distance between the player and a marked position. */
    private static final double MAX_REACH = 600.0;

    public enum Action { SET_A, SET_B, CUT_A, CUT_B, PUSH, PUSH_CUTOUT, DELETE_CUTOUT, CLEAR, CLEAR_CUTOUTS }

    /**
     * The inner key is the string from dimension(). Every map read or write happens in a method or
     * block synchronized on SelectionStore.class.
     */
    private static final Map<UUID, Map<String, Selection>> SELECTIONS = new HashMap<>();

    private SelectionStore() {}

    public static synchronized Selection get(ServerPlayer player) {
        // Returns the live Selection, not a copy; apply mutates it only inside the same class
        // lock.
        return SELECTIONS.computeIfAbsent(player.getUUID(), p -> new HashMap<>())
                .computeIfAbsent(dimension(player), d -> new Selection());
    }

    /**
     * Applies one edit, tells the owner what it did, syncs the result to them and saves.
     * {@code x}/{@code y} carry a face index and signed delta for PUSH and PUSH_CUTOUT;
     * {@code x} is the cutout index for DELETE_CUTOUT.
     */
    public static void apply(ServerPlayer sender, Action action, @Nullable BlockPos pos, int x, int y) {
        // Permission is checked first, so an unauthorized edit neither syncs nor saves.
        if (!StructureEditorModule.allowed(sender)) {
            sender.sendOverlayMessage(KineticI18n.translatable(
                    "msg.realmcontrol.structure.no_permission"));
            return;
        }
        // The squared distance to the block centre is compared with 600 * 600 = 360000. A farther
        // position is dropped with no message, sync or save.
        if (pos != null && pos.distToCenterSqr(sender.position()) > MAX_REACH * MAX_REACH) return;
        Selection selection = get(sender);
        Component feedback = null;
        // A return inside this switch abandons the edit without feedback, sync or save. The breaks
        // in CUT_B still sync and save while reporting why nothing changed.
        synchronized (SelectionStore.class) {
            switch (action) {
                case SET_A -> {
                    if (pos == null) return;
                    // immutable() stores a fixed copy in case the given BlockPos is a mutable
                    // subclass that changes later.
                    selection.a = pos.immutable();
                    feedback = cornerMessage("a", pos, selection);
                }
                case SET_B -> {
                    if (pos == null) return;
                    selection.b = pos.immutable();
                    feedback = cornerMessage("b", pos, selection);
                }
                case CUT_A -> {
                    if (pos == null) return;
                    selection.cutA = pos.immutable();
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.cutout.corner_a",
                            pos.getX(), pos.getY(), pos.getZ());
                }
                case CUT_B -> {
                    if (pos == null) return;
                    if (selection.cutA == null) {
                        feedback = KineticI18n.translatable(
                                "msg.realmcontrol.structure.cutout.need_a");
                        break;
                    }
                    if (selection.cutouts.size() >= Selection.MAX_CUTOUTS) {
                        feedback = KineticI18n.translatable(
                                "msg.realmcontrol.structure.cutout.full",
                                Selection.MAX_CUTOUTS);
                        break;
                    }
                    // The pending corner is cleared only after the box is added, so a rejected
                    // CUT_B keeps cutA for another try.
                    Selection.Box cutout = Selection.Box.of(selection.cutA, pos);
                    selection.cutouts.add(cutout);
                    selection.cutA = null;
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.cutout.added",
                            selection.cutouts.size(), cutout.sizeX(),
                            cutout.sizeY(), cutout.sizeZ());
                }
                case PUSH -> {
                    Selection.Box region = selection.region();
                    // x indexes Direction.values(), so it must be 0 to 5. The delta is clamped to
                    // ±64 per push, e.g. 200 becomes 64.
                    if (region == null || x < 0 || x >= Direction.values().length) return;
                    Selection.Box moved = region.push(Direction.values()[x],
                            Math.max(-64, Math.min(64, y)));
                    // Writing the normalized min and max back replaces the original corners, so
                    // after any push a holds the minimum and b the maximum.
                    selection.a = moved.min();
                    selection.b = moved.max();
                    feedback = sizeMessage(selection);
                }
                case PUSH_CUTOUT -> {
                    if (selection.cutouts.isEmpty() || x < 0 || x >= Direction.values().length) return;
                    // PUSH_CUTOUT always reshapes the most recently added cutout.
                    int index = selection.cutouts.size() - 1;
                    Selection.Box moved = selection.cutouts.get(index)
                            .push(Direction.values()[x], Math.max(-64, Math.min(64, y)));
                    selection.cutouts.set(index, moved);
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.cutout.size",
                            index + 1, moved.sizeX(), moved.sizeY(), moved.sizeZ());
                }
                case DELETE_CUTOUT -> {
                    // x is a zero-based cutout index, and the message reports how many cutouts
                    // remain.
                    if (x < 0 || x >= selection.cutouts.size()) return;
                    selection.cutouts.remove(x);
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.cutout.removed",
                            selection.cutouts.size());
                }
                case CLEAR -> {
                    selection.a = null;
                    selection.b = null;
                    selection.cutA = null;
                    selection.cutouts.clear();
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.selection.cleared");
                }
                case CLEAR_CUTOUTS -> {
                    selection.cutA = null;
                    selection.cutouts.clear();
                    feedback = KineticI18n.translatable(
                            "msg.realmcontrol.structure.cutout.cleared");
                }
            }
        }
        // Feedback, sync and save run after the lock is released; save takes the class lock
        // itself.
        if (feedback != null) sender.sendOverlayMessage(feedback);
        sync(sender);
        // Every accepted edit rewrites the whole file; with a null server, save returns without
        // writing.
        save(sender.level().getServer());
    }

    private static Component cornerMessage(String corner, BlockPos pos, Selection selection) {
        Selection.Box region = selection.region();
        // The _size key is used once both corners exist, adding the region's dimensions after the
        // position.
        return region == null
                ? KineticI18n.translatable("msg.realmcontrol.structure.selection."
                        + "corner_" + corner, pos.getX(), pos.getY(), pos.getZ())
                : KineticI18n.translatable("msg.realmcontrol.structure.selection."
                        + "corner_" + corner + "_size", pos.getX(), pos.getY(), pos.getZ(),
                        region.sizeX(), region.sizeY(), region.sizeZ());
    }

    private static Component sizeMessage(Selection selection) {
        Selection.Box region = selection.region();
        // Returns an empty component when a corner is missing; apply calls this only after PUSH,
        // where the region exists.
        return region == null ? Component.empty() : KineticI18n.translatable(
                "msg.realmcontrol.structure.selection.size", region.sizeX(), region.sizeY(), region.sizeZ());
    }

    /** Pushes the player's current selection for their current dimension to the client. */
    public static void sync(ServerPlayer player) {
        StructureEditorNetwork.CHANNEL.sendToPlayer(player,
                new StructureEditorNetwork.SelectionPacket(get(player)));
    }

    private static String dimension(ServerPlayer player) {
        // The dimension id's string form is the inner map key and becomes a JSON key on save.
        return player.level().dimension().identifier().toString();
    }

    private static Path file(MinecraftServer server) {
        // Resolves to realmcontrol/structure_selections.json under the world's root folder.
        return server.getWorldPath(LevelResource.ROOT).resolve("realmcontrol").resolve("structure_selections.json");
    }

    public static synchronized void load(MinecraftServer server) {
        // The map is cleared first, so a missing or unreadable file leaves none of the previous
        // selections behind.
        SELECTIONS.clear();
        Path file = file(server);
        if (!Files.isRegularFile(file)) return;
        try {
            // Expected shape: an object keyed by player UUID strings, each an object mapping
            // dimension ids to Selection.toJson output.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> player : root.entrySet()) {
                Map<String, Selection> dims = new HashMap<>();
                for (Map.Entry<String, JsonElement> dim : player.getValue().getAsJsonObject().entrySet())
                    dims.put(dim.getKey(), Selection.fromJson(dim.getValue().getAsJsonObject()));
                SELECTIONS.put(UUID.fromString(player.getKey()), dims);
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read structure selections from {}", file, exception);
        }
    }

    public static synchronized void save(@Nullable MinecraftServer server) {
        if (server == null) return;
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, Map<String, Selection>> player : SELECTIONS.entrySet()) {
            JsonObject dims = new JsonObject();
            for (Map.Entry<String, Selection> dim : player.getValue().entrySet())
                if (!dim.getValue().isEmpty()) dims.add(dim.getKey(), dim.getValue().toJson());
            if (dims.size() > 0) root.add(player.getKey().toString(), dims);
        }
        Path file = file(server);
        try {
            Files.createDirectories(file.getParent());
            // The data is written to a sibling .tmp file, which is then moved over the target with
            // ATOMIC_MOVE, so a failed write leaves the existing file intact. If the file system
            // cannot move atomically, the IOException is logged.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            LOGGER.warn("Could not save structure selections to {}", file, exception);
        }
    }
}
