/*
 * Keeps thumbnail textures per structure id and batches requests for the missing ones. get records
 * which ids were drawn without a current thumbnail. flush sends that list to the server at most
 * once per 200 ms, and only when it differs from what is still outstanding. handle uploads each
 * returned PNG. Entries are kept in access order and trimmed to 256, releasing their textures; an
 * empty PNG is stored as an entry without a texture.
 */
package dev.dorbetro.realmcontrol.worldgen.preview.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticRuntimeTextures;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticTexture;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class StructureThumbnailClient {
    private static final int CACHED = 256;
    private static final long REQUEST_INTERVAL_NANOS = 200_000_000L;
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>(64, 0.75f, true);
    private static final Set<String> SHOWN = new LinkedHashSet<>();
    private static final Set<String> STALE = new HashSet<>();
    /**
     * Holds the list last sent to the server; flush compares against it to avoid resending the
     * same ids.
     */
    private static List<String> requested = List.of();
    private static long lastRequest;
    private static int nextTexture;

    static {
        KineticClientEvents.onLogout(StructureThumbnailClient::clear);
    }

    private StructureThumbnailClient() {
    }

    public static @Nullable KineticTexture get(final String structureId) {
        final var entry = ENTRIES.get(structureId);
        // Ids with no entry or a stale one are queued for the next flush, and a stale id keeps
        // returning its old texture until the new one arrives.
        if (entry == null || STALE.contains(structureId)) {
            SHOWN.add(structureId);
        }
        return entry == null ? null : entry.texture();
    }

    public static void refresh(final String structureId) {
        if (ENTRIES.containsKey(structureId)) {
            STALE.add(structureId);
            // The last request was already answered for this id, so it no longer covers it.
            requested = requested.stream().filter(id -> !id.equals(structureId)).toList();
        }
    }

    /**
     * ready and none are both false until the server has answered for the id; none means it
     * answered with an empty image.
     */
    public static boolean ready(final String structureId) {
        final var entry = ENTRIES.get(structureId);
        return entry != null && entry.texture() != null;
    }

    public static boolean none(final String structureId) {
        final var entry = ENTRIES.get(structureId);
        return entry != null && entry.texture() == null;
    }

    public static void flush() {
        final var shown = new ArrayList<>(SHOWN);
        final var stillMissing = new ArrayList<>(requested);
        // Only ids the server has not yet answered, or that were refreshed, count as outstanding:
        // with requested [a, b] and a answered, stillMissing is [b].
        stillMissing.removeIf(id -> ENTRIES.containsKey(id) && !STALE.contains(id));
        // If this frame showed exactly those ids in the same order, nothing new needs to be sent.
        if (shown.equals(stillMissing)) {
            SHOWN.clear();
            return;
        }
        final long now = System.nanoTime();
        // While throttled, SHOWN is kept, so ids drawn over several frames are sent together.
        if (now - lastRequest < REQUEST_INTERVAL_NANOS) {
            return;
        }
        SHOWN.clear();
        requested = shown;
        lastRequest = now;
        WorldGenNetwork.requestStructureThumbnails(shown);
    }

    public static void stop() {
        SHOWN.clear();
        if (requested.isEmpty()) {
            return;
        }
        // The empty list is sent once, and later calls do nothing until something is requested
        // again.
        requested = List.of();
        WorldGenNetwork.requestStructureThumbnails(List.of());
    }

    public static void clear() {
        for (final var entry : ENTRIES.values()) {
            if (entry.texture() != null) {
                KineticRuntimeTextures.release(entry.texture());
            }
        }
        ENTRIES.clear();
        SHOWN.clear();
        STALE.clear();
        requested = List.of();
    }

    public static void handle(final WorldGenNetwork.StructureThumbnailPacket packet) {
        final var texture = packet.png().length == 0 ? null
                : KineticRuntimeTextures.upload("realmcontrol", "structure_thumbnail/" + nextTexture++, packet.png());
        STALE.remove(packet.structureId());
        final var previous = ENTRIES.put(packet.structureId(), new Entry(texture));
        if (previous != null && previous.texture() != null) {
            KineticRuntimeTextures.release(previous.texture());
        }
        final var it = ENTRIES.values().iterator();
        // get, ready and none also count as access, so the most recently looked-at thumbnails
        // survive; the entry just put is last and is not evicted.
        while (ENTRIES.size() > CACHED && it.hasNext()) {
            final var eldest = it.next();
            if (eldest.texture() != null) {
                KineticRuntimeTextures.release(eldest.texture());
            }
            it.remove();
        }
    }

    private record Entry(@Nullable KineticTexture texture) {
    }
}
