/*
 * Client pages send loot-table requests (read, save or create) to the server in one serverbound
 * packet, tagged with a random request id. The server checks permission and that the project
 * exists, runs the matching LootTables operation, and answers with a clientbound reply. The reply
 * carries the same id, the outcome, the table revision and the rules as JSON text. On the client
 * the rules are parsed back into WeightedLoot and handed to the open GUI page if it is a Listener.
 * A successful save or create also adds the table id to the client's sorted table list.
 */
package dev.dorbetro.realmcontrol.structure.network;

import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.network.NetworkBuffer;
import dev.dorbetro.kineticcore.api.network.NetworkCodec;
import dev.dorbetro.kineticcore.api.network.PacketChannel;
import dev.dorbetro.kineticcore.api.network.ServerPacketContext;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.publish.LootTables;
import dev.dorbetro.realmcontrol.structure.publish.WeightedLoot;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Reads, saves and creates loot tables on the server for the weighted loot panel. */
public final class LootEditorNetwork {

    /**
     * 128 * 1024 = 131072 characters; request and reply both write and read the rules text with
     * this same cap, so the two sides agree on it.
     */
    private static final int MAX_RULE_TEXT = 128 * 1024;

    /**
     * Travels in both packets; the reply echoes it so the client can tell a read from a change
     * when updating its table list.
     */
    private enum Operation {
        READ,
        SAVE,
        CREATE
    }

    /** Implemented by a page that wants to receive loot replies. */
    public interface Listener {
        /**
         * id is the string returned by read, save or create, so a page can match a reply to its
         * request; rules is null when the reply carried empty rules text.
         */
        void lootReply(String id, String lootId, boolean success, String revision,
                @Nullable WeightedLoot rules, Component message);
    }

    private LootEditorNetwork() {}

    /**
     * Request uses serverbound id 19 and Reply uses clientbound id 20; each codec pairs a record's
     * write with its read.
     */
    static void register(PacketChannel channel) {
        channel.registerServerbound(19, Request.class,
                NetworkCodec.of((b, r) -> r.write(b), Request::read), Request::handle);
        channel.registerClientbound(20, Reply.class,
                NetworkCodec.of((b, r) -> r.write(b), Reply::read), Reply::handleClient);
    }

    public static String read(String project, String lootId) {
        // READ sends empty revision and rules, the EMPTY kind and zero dimensions, because the
        // server's READ branch uses only the project and loot id.
        return send(project, lootId, Operation.READ, "", "", LootTables.Kind.EMPTY, "", 0, 0, 0);
    }

    public static String save(String project, String lootId, String revision, WeightedLoot edited) {
        // The edited rules are flattened to table JSON text for transport; the server rebuilds
        // them with WeightedLoot.fromTable before saving against the given revision.
        return send(project, lootId, Operation.SAVE, revision, edited.toTable().toString(),
                LootTables.Kind.EMPTY, "", 0, 0, 0);
    }

    /** Creates a new table of the selected kind from the chosen source; the reply carries
     *  its rules for immediate editing. */
    public static String create(String project, String lootId, LootTables.Kind kind,
            String sourceId, int[] dimensions) {
        // dimensions needs at least three entries; only indexes 0, 1 and 2 are sent, as x, y and
        // z.
        return send(project, lootId, Operation.CREATE, "", "", kind, sourceId,
                dimensions[0], dimensions[1], dimensions[2]);
    }

    private static String send(String project, String lootId, Operation operation,
            String revision, String rules, LootTables.Kind kind, String source,
            int x, int y, int z) {
        // A random UUID string is 36 characters, which matches the 36-character cap used for the
        // id field in both packets.
        String request = UUID.randomUUID().toString();
        StructureEditorNetwork.CHANNEL.sendToServer(new Request(
                request, project, lootId, operation, revision, rules, kind, source, x, y, z));
        return request;
    }

    private record Request(String id, String project, String lootId, Operation operation,
            String revision, String rules,
            LootTables.Kind tableKind, String tableSource, int tableX, int tableY, int tableZ) {

        /**
         * The field order here must match read below exactly, because the buffer has no field
         * tags.
         */
        private void write(NetworkBuffer buffer) {
            buffer.writeUtf(id, 36);
            buffer.writeUtf(project, 256);
            buffer.writeUtf(lootId, 256);
            buffer.writeEnum(operation);
            buffer.writeUtf(revision, 64);
            buffer.writeUtf(rules, MAX_RULE_TEXT);
            buffer.writeEnum(tableKind);
            buffer.writeUtf(tableSource, 256);
            buffer.writeVarInt(tableX);
            buffer.writeVarInt(tableY);
            buffer.writeVarInt(tableZ);
        }

        private static Request read(NetworkBuffer buffer) {
            return new Request(
                    buffer.readUtf(36),
                    buffer.readUtf(256),
                    buffer.readUtf(256),
                    buffer.readEnum(Operation.class),
                    buffer.readUtf(64),
                    buffer.readUtf(MAX_RULE_TEXT),
                    buffer.readEnum(LootTables.Kind.class),
                    buffer.readUtf(256),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
        }

        /**
         * Permission is checked first, then that the project id is valid and loads. A failure in
         * either check becomes a problem result and still falls through to the reply below, so the
         * client hears back.
         */
        private void handle(ServerPacketContext context) {
            var player = context.sender();
            LootTables.EditResult result;
            if (!StructureEditorModule.allowed(player)) {
                result = LootTables.EditResult.problem("msg.realmcontrol.structure.no_permission");
            } else if (!StructureProject.validId(project) || ProjectStore.load(project) == null) {
                result = LootTables.EditResult.problem("msg.realmcontrol.structure.project.not_found", project);
            } else {
                try {
                    result = switch (operation) {
                        case READ -> LootTables.readWeighted(player.level().getServer(), lootId);
                        case SAVE -> LootTables.saveWeighted(player.level().getServer(), lootId, revision,
                                WeightedLoot.fromTable(JsonParser.parseString(rules).getAsJsonObject()));
                        case CREATE -> {
                            Component failure = LootTables.create(player.level().getServer(),
                                    lootId, tableKind, tableSource, project,
                                    new int[] {tableX, tableY, tableZ});
                            // create returns null on success and a message on failure; on success
                            // the table is read again so the reply can carry its revision and
                            // rules.
                            yield failure != null
                                    ? new LootTables.EditResult(false, "", null, failure)
                                    : freshlyCreated(player.level().getServer(), lootId);
                        }
                    };
                } catch (RuntimeException failure) {
                    // Malformed or invalid rules are reported as a rejection instead of
                    // failing the packet.
                    result = LootTables.EditResult.problem("msg.realmcontrol.structure.loot.weighted.invalid");
                }
            }
            // Empty text stands for no rules; handleClient turns empty text back into null.
            String rulesJson = result.rules() == null ? "" : result.rules().toTable().toString();
            StructureEditorNetwork.CHANNEL.sendToPlayer(player, new Reply(
                    id, lootId, operation, result.success(), result.revision(), rulesJson, result.message()));
        }
    }

    /**
     * The re-read's own success flag and message are dropped: the result is always reported as a
     * success with a "created" message, carrying whatever revision and rules the re-read found.
     */
    private static LootTables.EditResult freshlyCreated(MinecraftServer server, String lootId) {
        var read = LootTables.readWeighted(server, lootId);
        return new LootTables.EditResult(true, read.revision(), read.rules(),
                KineticI18n.translatable("msg.realmcontrol.structure.loot.created", lootId));
    }

    private record Reply(String id, String lootId, Operation operation, boolean success,
            String revision, String rules, Component message) {

        /**
         * Same order as read below; the reply echoes the operation so the client knows whether to
         * update its list.
         */
        private void write(NetworkBuffer buffer) {
            buffer.writeUtf(id, 36);
            buffer.writeUtf(lootId, 256);
            buffer.writeEnum(operation);
            buffer.writeBoolean(success);
            buffer.writeUtf(revision, 64);
            buffer.writeUtf(rules, MAX_RULE_TEXT);
            buffer.writeComponent(message);
        }

        private static Reply read(NetworkBuffer buffer) {
            return new Reply(
                    buffer.readUtf(36),
                    buffer.readUtf(256),
                    buffer.readEnum(Operation.class),
                    buffer.readBoolean(),
                    buffer.readUtf(64),
                    buffer.readUtf(MAX_RULE_TEXT),
                    buffer.readComponent());
        }

        private void handleClient() {
            WeightedLoot loaded = rules.isEmpty() ? null
                    : WeightedLoot.fromTable(JsonParser.parseString(rules).getAsJsonObject());
            // The reply goes only to the page that is open now; if it is not a Listener, the reply
            // is dropped, but the list update below still runs.
            if (KineticGui.currentPage() instanceof Listener listener) {
                listener.lootReply(id, lootId, success, revision, loaded, message);
            }
            // A created or saved table joins the client's known list right away.
            if (success && operation != Operation.READ && EditorClient.lootTables() != null
                    && !EditorClient.lootTables().contains(lootId)) {
                // A new list is built and passed to the setter instead of changing the returned
                // one; for example [a, c] plus b is sorted to [a, b, c]. Nothing happens while the
                // client has no list yet.
                var updated = new ArrayList<>(EditorClient.lootTables());
                updated.add(lootId);
                updated.sort(String::compareTo);
                EditorClient.lootTables(updated);
            }
        }
    }
}
