/*
 * Carries structure previews, thumbnails and the structure catalog over one packet channel.
 * register binds ids 0 to 3 as requests from client to server and ids 4 to 8 as answers from
 * server to client. Requests go to the preview and thumbnail services or to sendCatalog, and
 * answers go to the client handlers or open the catalog page. The static request methods are the
 * client's way in. Strings are capped at MAX_ID on both write and read, list counts at MAX_IDS on
 * read, and byte payloads at MAX_PART, so each codec's reader must consume exactly the fields its
 * writer wrote, in the same order.
 */
package dev.dorbetro.realmcontrol.worldgen.network;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.network.NetworkBuffer;
import dev.dorbetro.kineticcore.api.network.NetworkCodec;
import dev.dorbetro.kineticcore.api.network.NetworkVersionPolicy;
import dev.dorbetro.kineticcore.api.network.PacketChannel;
import dev.dorbetro.kineticcore.api.network.ServerPacketContext;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.worldgen.client.gui.WorldGenPage;
import dev.dorbetro.realmcontrol.worldgen.preview.StructurePreviewService;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructureThumbnailClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Structure previews, thumbnails and the structure catalog between client and server. */
public final class WorldGenNetwork {
    /**
     * Every packet below is registered on this one channel under a distinct numeric id, and that
     * id is what pairs a packet class with its codec and handler on both sides.
     */
    public static final PacketChannel CHANNEL = PacketChannel.create(
            KineticResourceIds.of("realmcontrol", "worldgen"), "1", NetworkVersionPolicy.ANY);
    /**
     * Length cap for every structure id and missing-block name, passed to both writeUtf and
     * readUtf so the writer and reader use the same limit.
     */
    private static final int MAX_ID = 256;
    /**
     * Highest count accepted when reading a structure-id list in readIds or the missing-block map
     * in StructurePreviewInfoPacket.read; a negative or larger count throws before anything is
     * allocated.
     */
    private static final int MAX_IDS = 4096;
    /**
     * 1 << 20 is 1,048,576, the byte cap on one preview part and on one thumbnail PNG, checked on
     * both write and read.
     */
    private static final int MAX_PART = 1 << 20;

    private WorldGenNetwork() {
    }

    public static void register() {
        // Request id, structure id and variant are written as varint, string and varint, and read
        // back in that order; the handler adds the sending player and passes the request on.
        CHANNEL.registerServerbound(0, PreviewRequestPacket.class, NetworkCodec.of((b, m) -> {
            b.writeVarInt(m.requestId());
            b.writeUtf(m.structureId(), MAX_ID);
            b.writeVarInt(m.variant());
        }, b -> new PreviewRequestPacket(b.readVarInt(), b.readUtf(MAX_ID), b.readVarInt())),
                (m, context) -> StructurePreviewService.request(context.sender(), m.requestId(), m.structureId(), m.variant()));
        // Only the request id travels, so the server matches the cancel to the player and request
        // id given at request time.
        CHANNEL.registerServerbound(1, PreviewCancelPacket.class, NetworkCodec.of(
                (b, m) -> b.writeVarInt(m.requestId()), b -> new PreviewCancelPacket(b.readVarInt())),
                (m, context) -> StructurePreviewService.cancelPlacement(context.sender(), m.requestId()));
        // Reuses writeIds and readIds, so a thumbnail request larger than MAX_IDS ids fails on the
        // server when it is read.
        CHANNEL.registerServerbound(2, ThumbnailRequestPacket.class, NetworkCodec.of(
                (b, m) -> writeIds(b, m.structureIds()), b -> new ThumbnailRequestPacket(readIds(b))),
                (m, context) -> StructureThumbnailService.request(context.sender(), m.structureIds()));
        // The catalog request has no body: the writer writes nothing and the reader builds an
        // empty record.
        CHANNEL.registerServerbound(3, CatalogRequestPacket.class, NetworkCodec.of(
                (b, m) -> { }, b -> new CatalogRequestPacket()), WorldGenNetwork::sendCatalog);
        // A boolean comes before the optional component so the reader knows whether one follows; a
        // null error writes only false and reads back as null.
        CHANNEL.registerClientbound(4, StructurePreviewStatusPacket.class, NetworkCodec.of((b, m) -> {
            b.writeVarInt(m.requestId());
            b.writeFloat(m.progress());
            b.writeBoolean(m.error() != null);
            if (m.error() != null) b.writeComponent(m.error());
        }, b -> new StructurePreviewStatusPacket(b.readVarInt(), b.readFloat(), b.readBoolean() ? b.readComponent() : null)),
                StructurePreviewClient::handleStatus);
        // The info packet's codec is its own write and read pair, kept next to each other inside
        // the record.
        CHANNEL.registerClientbound(5, StructurePreviewInfoPacket.class, NetworkCodec.of(
                (b, m) -> m.write(b), StructurePreviewInfoPacket::read), StructurePreviewClient::handleInfo);
        // Each part carries its index and the total count beside at most MAX_PART bytes of data.
        CHANNEL.registerClientbound(6, StructurePreviewPartPacket.class, NetworkCodec.of((b, m) -> {
            b.writeVarInt(m.requestId());
            b.writeVarInt(m.index());
            b.writeVarInt(m.total());
            b.writeByteArray(m.data(), MAX_PART);
        }, b -> new StructurePreviewPartPacket(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(MAX_PART))),
                StructurePreviewClient::handlePart);
        // The PNG byte array shares the MAX_PART cap with preview parts; an empty array is how a
        // structure with no thumbnail is sent.
        CHANNEL.registerClientbound(7, StructureThumbnailPacket.class, NetworkCodec.of((b, m) -> {
            b.writeUtf(m.structureId(), MAX_ID);
            b.writeByteArray(m.png(), MAX_PART);
        }, b -> new StructureThumbnailPacket(b.readUtf(MAX_ID), b.readByteArray(MAX_PART))),
                StructureThumbnailClient::handle);
        // The catalog answer has no client handler class: it opens a WorldGenPage with the
        // received ids as a child page.
        CHANNEL.registerClientbound(8, CatalogPacket.class, NetworkCodec.of(
                (b, m) -> writeIds(b, m.structureIds()), b -> new CatalogPacket(readIds(b))),
                m -> KineticGui.openChild(new WorldGenPage(m.structureIds())));
    }

    /** Asks for a preview of a structure, a project or a placement (variant -1). */
    public static void requestStructurePreview(int requestId, String structureId, int variant) {
        CHANNEL.sendToServer(new PreviewRequestPacket(requestId, structureId, variant));
    }

    /** Stops the placement preview job of a request. */
    public static void cancelPlacementPreview(int requestId) {
        CHANNEL.sendToServer(new PreviewCancelPacket(requestId));
    }

    /** Asks for the thumbnails of the structures shown. */
    public static void requestStructureThumbnails(List<String> structureIds) {
        // List.copyOf snapshots the caller's list, so later changes to it do not reach the packet,
        // and a null id throws NullPointerException here rather than at write time.
        CHANNEL.sendToServer(new ThumbnailRequestPacket(List.copyOf(structureIds)));
    }

    /** Asks for the registered structures; the answer opens the catalog. */
    public static void requestOpenEditor() {
        CHANNEL.sendToServer(new CatalogRequestPacket());
    }

    /**
     * Answers a catalog request. A player StructureEditorModule does not allow gets no reply at
     * all. Otherwise the reply holds every key of the structure registry as a string, sorted.
     */
    private static void sendCatalog(CatalogRequestPacket packet, ServerPacketContext context) {
        ServerPlayer player = context.sender();
        if (!StructureEditorModule.allowed(player)) return;
        List<String> ids = new ArrayList<>();
        for (Identifier id : player.level().getServer().registryAccess().lookupOrThrow(Registries.STRUCTURE).keySet()) {
            ids.add(id.toString());
        }
        // Passing null sorts by String's natural order, so ids group by namespace: "a:x" comes
        // before "b:a".
        ids.sort(null);
        CHANNEL.sendToPlayer(player, new CatalogPacket(ids));
    }

    /**
     * A varint count followed by each id; readIds mirrors this exact layout.
     */
    private static void writeIds(NetworkBuffer buffer, List<String> ids) {
        buffer.writeVarInt(ids.size());
        for (String id : ids) buffer.writeUtf(id, MAX_ID);
    }

    /**
     * The count is checked before the list is sized, so a count of 5000, or -1, throws
     * IllegalStateException instead of allocating or reading.
     */
    private static List<String> readIds(NetworkBuffer buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_IDS) throw new IllegalStateException("Too many structure ids: " + count);
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buffer.readUtf(MAX_ID));
        return ids;
    }

    private record PreviewRequestPacket(int requestId, String structureId, int variant) {
    }

    private record PreviewCancelPacket(int requestId) {
    }

    private record ThumbnailRequestPacket(List<String> structureIds) {
    }

    private record CatalogRequestPacket() {
    }

    private record CatalogPacket(List<String> structureIds) {
    }

    /** A preview's progress, or its failure when error is set. */
    public record StructurePreviewStatusPacket(int requestId, float progress, @Nullable Component error) {
    }

    /** What a preview holds: its size, pieces, missing blocks, and how many parts follow. */
    public record StructurePreviewInfoPacket(int requestId, String structureId, int pieces, int sizeX, int sizeY,
            int sizeZ, Map<String, Long> missing, int parts, int failedChunks) {
        /**
         * Fields go out as request id, structure id, pieces, the three sizes, the missing count,
         * then name and count pairs in the map's iteration order, then parts and failedChunks;
         * read must follow this order.
         */
        private void write(NetworkBuffer buffer) {
            buffer.writeVarInt(requestId);
            buffer.writeUtf(structureId, MAX_ID);
            buffer.writeVarInt(pieces);
            buffer.writeVarInt(sizeX);
            buffer.writeVarInt(sizeY);
            buffer.writeVarInt(sizeZ);
            buffer.writeVarInt(missing.size());
            missing.forEach((name, count) -> {
                buffer.writeUtf(name, MAX_ID);
                buffer.writeLong(count);
            });
            buffer.writeVarInt(parts);
            buffer.writeVarInt(failedChunks);
        }

        /**
         * Reads the fields back in the order write sent them. The missing-block count gets the
         * same MAX_IDS check as id lists.
         */
        private static StructurePreviewInfoPacket read(NetworkBuffer buffer) {
            int requestId = buffer.readVarInt();
            String structureId = buffer.readUtf(MAX_ID);
            int pieces = buffer.readVarInt();
            int sizeX = buffer.readVarInt();
            int sizeY = buffer.readVarInt();
            int sizeZ = buffer.readVarInt();
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_IDS) throw new IllegalStateException("Too many missing blocks: " + count);
            // A LinkedHashMap keeps the missing blocks in the order received, which is the
            // sender's iteration order.
            Map<String, Long> missing = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) missing.put(buffer.readUtf(MAX_ID), buffer.readLong());
            // Java evaluates arguments left to right, so parts is read before failedChunks,
            // matching the order write used.
            return new StructurePreviewInfoPacket(requestId, structureId, pieces, sizeX, sizeY, sizeZ, missing,
                    buffer.readVarInt(), buffer.readVarInt());
        }
    }

    /** One part of a preview's encoded snapshot. */
    public record StructurePreviewPartPacket(int requestId, int index, int total, byte[] data) {
    }

    /** A structure's thumbnail as PNG bytes; empty when it has none. */
    public record StructureThumbnailPacket(String structureId, byte[] png) {
    }
}
