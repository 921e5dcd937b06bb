/*
 * Runs one structure preview request at a time on the client and reports its outcome to a
 * Listener. request either answers from a small LRU cache or sends a numbered request to the
 * server. Status, info and part packets then arrive through the handle methods, which ignore any
 * id other than current. Progress uses one scale: server generation fills 0 to 0.85 and
 * downloading the blob parts fills the rest. The assembled blob is decoded off the calling thread,
 * and its result is handed back through KineticClientRuntime.execute. Placement previews are never
 * cached and may need an explicit cancel sent to the server.
 */
package dev.dorbetro.realmcontrol.worldgen.preview.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.network.KineticBlobTransfer;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class StructurePreviewClient {
    private static final int CACHED = 8;
    private static final KineticBlobTransfer.Assembler ASSEMBLER = new KineticBlobTransfer.Assembler(32 << 20, 30_000L);
    // Access-ordered, so the first key is always the least recently used one.
    private static final Map<String, Result> CACHE = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Ids start at 1 because current == 0 means no request is outstanding, and every handler
     * compares packet ids against current.
     */
    private static int nextRequest = 1;
    private static int current;
    private static @Nullable String currentKey;
    private static @Nullable Level placementWorld;
    private static long placementConnection;
    private static @Nullable Listener listener;
    @Nullable
    private static WorldGenNetwork.StructurePreviewInfoPacket currentInfo;

    static {
        // Previews belong to the world they were sampled in, so the cache is dropped on logout.
        KineticClientEvents.onLogout(StructurePreviewClient::clearCache);
    }

    private StructurePreviewClient() {
    }

    public static void request(final String structureId, final int variant, final Listener target) {
        cancel();
        listener = target;
        // Placement previews get no key and so skip the cache; any other request is keyed as
        // id#variant, for example castle#2.
        currentKey = ProjectPreview.isPlacement(structureId, variant) ? null : structureId + "#" + variant;
        // Remembering the world and connection revision lets cancel tell whether the server that
        // received this placement request is still the one connected.
        if (currentKey == null && KineticClientRuntime.localPlayer() != null) {
            placementWorld = KineticClientRuntime.localPlayer().level();
            placementConnection = KineticClientRuntime.connectionRevision();
        }
        currentInfo = null;
        final Result cached = currentKey == null ? null : CACHE.get(currentKey);
        if (cached != null) {
            // A cache hit still resets current to 0, so late packets for the request cancelled
            // above are dropped; finished runs before request returns.
            current = 0;
            target.finished(cached);
            return;
        }
        current = nextRequest++;
        target.progress(0.0f);
        WorldGenNetwork.requestStructurePreview(current, structureId, variant);
    }

    /**
     * Drops any partly assembled blob and forgets the listener. The server is only told to stop
     * for a placement request, and only while the player is in the same level object, on the same
     * connection revision, and still connected.
     */
    public static void cancel() {
        if (current != 0) {
            ASSEMBLER.cancel(current);
            final var player = KineticClientRuntime.localPlayer();
            if (placementWorld != null
                    && player != null
                    && player.level() == placementWorld
                    && placementConnection == KineticClientRuntime.connectionRevision()
                    && player.connection.getConnection().isConnected()) {
                WorldGenNetwork.cancelPlacementPreview(current);
            }
        }
        current = 0;
        placementWorld = null;
        listener = null;
    }

    /**
     * Lets a listener cancel only its own request, so a listener that has already been replaced
     * cannot abort the newer request.
     */
    public static void cancel(final Listener owner) {
        if (listener == owner) {
            cancel();
        }
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static void clearProjectCache(final String projectId) {
        final var id = ProjectPreview.PREFIX + projectId;
        // Matching on the separator keeps project a from clearing the entries of project ab.
        CACHE.keySet().removeIf(key -> key.startsWith(id + "#") || key.startsWith(id + "@"));
    }

    @Nullable
    public static WorldGenNetwork.StructurePreviewInfoPacket known(final String structureId) {
        // Only variant 0 is looked at, and only if its preview is still cached.
        final var result = CACHE.get(structureId + "#0");
        return result == null ? null : result.info();
    }

    public static void handleStatus(final WorldGenNetwork.StructurePreviewStatusPacket packet) {
        if (packet.requestId() != current || listener == null) {
            return;
        }
        if (packet.error() != null) {
            current = 0;
            placementWorld = null;
            listener.failed(packet.error());
            return;
        }
        // Clamps the server fraction to [0, 1] and maps it onto 0 to 0.85: 0.5 becomes 0.425, and
        // anything above 1 becomes 0.85.
        listener.progress(0.85f * Math.max(0.0f, Math.min(1.0f, packet.progress())));
    }

    public static void handleInfo(final WorldGenNetwork.StructurePreviewInfoPacket packet) {
        if (packet.requestId() != current) {
            return;
        }
        // Kept until the blob is complete, since a Result needs both; 0.85 marks the end of the
        // server phase.
        currentInfo = packet;
        if (listener != null) {
            listener.progress(0.85f);
        }
    }

    public static void handlePart(final WorldGenNetwork.StructurePreviewPartPacket packet) {
        if (packet.requestId() != current) {
            return;
        }
        final var whole = ASSEMBLER.accept(packet.requestId(), packet.index(), packet.total(), packet.data());
        // Until every part is in, the assembler fraction fills the last 0.15, so a fraction of 0.5
        // gives 0.925.
        if (whole == null) {
            if (listener != null) {
                listener.progress(0.85f + 0.15f * ASSEMBLER.progress(packet.requestId()));
            }
            return;
        }
        // Captured now because current, currentKey and currentInfo may change before the
        // asynchronous decode finishes.
        final int request = current;
        final var key = currentKey;
        final var info = currentInfo;
        CompletableFuture.supplyAsync(() -> KineticBlockSnapshot.decode(whole))
                .whenComplete((snapshot, error) -> KineticClientRuntime.execute(() -> {
                    // A result for a request that was cancelled or replaced in the meantime is
                    // discarded.
                    if (request != current || listener == null) {
                        return;
                    }
                    current = 0;
                    placementWorld = null;
                    if (error == null && info != null) {
                        final Result result = new Result(snapshot, info);
                        if (key != null) {
                            CACHE.put(key, result);
                            // Evicts from the front of the map until at most eight previews
                            // remain.
                            while (CACHE.size() > CACHED) {
                                CACHE.remove(CACHE.keySet().iterator().next());
                            }
                        }
                        listener.finished(result);
                    } else {
                        // Fails when decoding threw, or when the blob completed without an info
                        // packet, in which case the detail shown is ?.
                        listener.failed(KineticI18n.translatable(
                                "gui.realmcontrol.worldgen.preview.failed",
                                error == null ? "?" : String.valueOf(error.getMessage())
                        ));
                    }
                }));
    }

    /**
     * finished can fire from inside request itself on a cache hit, and failed covers both server
     * errors and decode errors.
     */
    public interface Listener {
        void progress(float progress);

        void finished(Result result);

        void failed(Component message);
    }

    public record Result(KineticBlockSnapshot snapshot, WorldGenNetwork.StructurePreviewInfoPacket info) {
    }
}
