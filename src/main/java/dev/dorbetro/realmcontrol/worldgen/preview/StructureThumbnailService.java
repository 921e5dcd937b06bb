package dev.dorbetro.realmcontrol.worldgen.preview;

import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.kineticcore.api.world.structure.KineticSnapshotThumbnail;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

import org.slf4j.Logger;

/**
 * Thumbnails of structures for the catalogue. A structure is sampled into a KineticCore
 * snapshot, drawn to a PNG by KineticCore's renderer and sent to the player who asked for it.
 * <p>
 * This class only decides when to draw, caches the result in memory and on disk, and remembers
 * what each player still wants.
 */
public final class StructureThumbnailService {

    /** Edge length of a thumbnail in pixels. */
    public static final int SIZE = 96;
    /** Most identifiers one request may cover; the rest are ignored. */
    public static final int MAX_REQUEST = 64;

    /** Stamped into the cache path; changing it invalidates every stored picture. */
    private static final int FORMAT = 1;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Bounded in-memory cache, LRU, so pictures seen again are not read from disk again.
     * Holds at most 512 pictures.
     */
    private static final Map<String, byte[]> MEMORY = Collections.synchronizedMap(
            new LinkedHashMap<String, byte[]>(64, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                    return size() > 512;
                }
            });

    /** Identifiers that would not draw, remembered so they are not tried again. */
    private static final Set<String> NONE = ConcurrentHashMap.newKeySet();

    /**
     * What every player still waits for. Each request replaces the player's previous set, so
     * a draw checks this first and skips an identifier nobody wants any more.
     */
    private static final Map<UUID, Set<String>> WANTED = new ConcurrentHashMap<>();

    private static volatile @Nullable String modsHash;

    private StructureThumbnailService() {
    }

    /**
     * Answers a thumbnail request: known pictures go back at once, the others are scheduled
     * to be drawn and pushed to the player when they are done.
     */
    public static void request(ServerPlayer player, List<String> structureIds) {
        // Only players at gamemaster command level get thumbnails; anyone else is ignored without
        // an answer.
        if (!player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS))) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        UUID owner = player.getUUID();
        // subList is a view of the caller's list, so that list must not change while the async
        // loop walks it.
        List<String> ids = structureIds.size() > MAX_REQUEST
                ? structureIds.subList(0, MAX_REQUEST) : structureIds;
        Set<String> wanted = ConcurrentHashMap.newKeySet();
        wanted.addAll(ids);
        // The new set replaces the player's old one even when empty, so an empty request cancels
        // every pending draw of that player.
        WANTED.put(owner, wanted);
        if (ids.isEmpty()) {
            return;
        }
        Path folder = folder(server);
        // Disk reads happen off the server thread; send hands each answer back to the server
        // thread.
        CompletableFuture.runAsync(() -> {
            for (String id : ids) {
                byte[] png = known(folder, id);
                if (png == null && !NONE.contains(id)) {
                    // There is no drawing yet: have it made later.
                    StructurePreviewService.later(() -> make(server, owner, id, folder));
                } else {
                    // The drawing is known (or will never come): answer right away.
                    wanted.remove(id);
                    // png may be null here when the id is in NONE; the player then receives an
                    // empty picture, meaning none will come.
                    send(server, owner, id, png);
                }
            }
        });
    }

    /**
     * Draws an already sampled snapshot, unless a picture is cached, and delivers it to the
     * player.
     */
    static void offer(MinecraftServer server, UUID owner, String structureId, KineticBlockSnapshot snapshot) {
        Path folder = folder(server);
        // Only memory is checked, not disk: the snapshot is already sampled, so drawing again
        // costs less than a file read.
        byte[] png = MEMORY.get(structureId);
        if (png == null) {
            png = storeOrNull(folder, structureId, snapshot);
        }
        Set<String> wanted = WANTED.get(owner);
        if (wanted != null) {
            wanted.remove(structureId);
        }
        send(server, owner, structureId, png);
    }

    /** Drops one identifier from the picture caches and the preview cache. */
    public static void forget(MinecraftServer server, String structureId) {
        forgetPicture(server, structureId);
        StructurePreviewService.forget(structureId);
    }

    /** Drops the drawing only; the preview it was made from is untouched. */
    public static void forgetPicture(MinecraftServer server, String structureId) {
        MEMORY.remove(structureId);
        NONE.remove(structureId);
        Path current = folder(server);
        // Project ids are removed from every cache folder because a seed, pack or mod change gives
        // a new folder while the old ones still hold the draft.
        if (structureId.startsWith(ProjectPreview.PREFIX)) {
            // A project picture may sit in the folder of any cache key, so it is dropped from all of them.
            try (Stream<Path> folders = Files.list(current.getParent())) {
                folders.filter(Files::isDirectory).forEach(folder -> deletePicture(folder, structureId));
            } catch (IOException ignored) {
                // no cache root, nothing to delete
            }
        } else {
            deletePicture(current, structureId);
        }
    }

    private static void deletePicture(Path folder, String structureId) {
        Path file = file(folder, structureId);
        try {
            // file returns null for ids that fail the name check; nothing was stored for them.
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException ignored) {
            // a picture that will not go is left in place
        }
    }

    /** Drops every cached drawing of the current cache folder. */
    public static void clear(MinecraftServer server) {
        MEMORY.clear();
        NONE.clear();
        Path folder = folder(server);
        // walk includes the folder itself, so the whole cache folder goes, not only its pictures.
        try (Stream<Path> files = Files.walk(folder)) {
            // children before their folder, or the folder is never empty when its turn comes
            files.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // a file that will not go is left in place
                }
            });
        } catch (IOException ignored) {
            // no cache directory, nothing was ever drawn
        }
    }

    /** Server stopped: forget who was waiting and drop the in-memory caches. */
    public static void stop() {
        WANTED.clear();
        MEMORY.clear();
        NONE.clear();
        // Cleared so the next server recomputes the mod hash, in case mod files changed between
        // sessions.
        modsHash = null;
    }

    private static void make(MinecraftServer server, UUID owner, String structureId, Path folder) {
        // Checked again because time passes between scheduling and running; a newer request may
        // have dropped this id.
        if (!wanted(owner, structureId)) {
            return;
        }
        // Another request may have drawn this id since scheduling, so the caches are checked
        // before sampling.
        byte[] png = known(folder, structureId);
        if (png == null && !NONE.contains(structureId)) {
            // The sample is told to stop as soon as the player no longer wants this identifier.
            KineticBlockSnapshot snapshot = StructurePreviewService.sampleForThumbnail(
                    server, structureId, () -> !wanted(owner, structureId));
            if (snapshot == null) {
                // A null caused by cancellation must not mark the id as undrawable; only a sample
                // that truly failed goes to NONE.
                if (!wanted(owner, structureId)) {
                    return;
                }
                NONE.add(structureId);
            } else {
                png = storeOrNull(folder, structureId, snapshot);
            }
        }
        Set<String> wanted = WANTED.get(owner);
        if (wanted != null) {
            wanted.remove(structureId);
        }
        // Sent even when png is null, so the player learns that no picture will come.
        send(server, owner, structureId, png);
    }

    /** Whether owner still waits for structureId in the latest request. */
    private static boolean wanted(UUID owner, String structureId) {
        Set<String> wanted = WANTED.get(owner);
        return wanted != null && wanted.contains(structureId);
    }

    /** The cached picture, or {@code null}. Only I/O and LRU bookkeeping, safe off the server thread. */
    private static @Nullable byte[] known(Path folder, String structureId) {
        byte[] png = MEMORY.get(structureId);
        if (png != null) {
            return png;
        }
        Path file = file(folder, structureId);
        if (file != null && Files.isRegularFile(file)) {
            try {
                png = Files.readAllBytes(file);
                // Disk hits are put into memory so the next request does not read the file again.
                MEMORY.put(structureId, png);
                return png;
            } catch (IOException ignored) {
                // a failed cache read counts as no picture
            }
        }
        return null;
    }

    private static @Nullable byte[] storeOrNull(Path folder, String structureId, KineticBlockSnapshot snapshot) {
        byte[] png;
        try {
            png = KineticSnapshotThumbnail.encodePng(KineticSnapshotThumbnail.render(snapshot, SIZE), SIZE, SIZE);
        } catch (RuntimeException e) {
            LOGGER.warn("Cannot draw the thumbnail of {}", structureId, e);
            // A render failure is remembered so the id is not sampled and drawn again until clear
            // or forget.
            NONE.add(structureId);
            return null;
        }
        // Stored in memory before the disk write, so a failed write still leaves the picture for
        // this session.
        MEMORY.put(structureId, png);
        Path file = file(folder, structureId);
        if (file != null) {
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, png);
            } catch (IOException e) {
                // The drawing survives in memory, only the next session re-draws it.
                LOGGER.debug("Cannot cache the thumbnail of {}", structureId, e);
            }
        }
        return png;
    }

    private static void send(MinecraftServer server, UUID owner, String structureId, @Nullable byte[] png) {
        // The player lookup and packet send run on the server thread; the caller may be an async
        // worker.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player != null) {
                WorldGenNetwork.CHANNEL.sendToPlayer(player, new WorldGenNetwork.StructureThumbnailPacket(
                        structureId, png == null ? new byte[0] : png));
            }
        });
    }

    /** Where one identifier is cached, or {@code null} for an id that would escape the directory. */
    private static @Nullable Path file(Path folder, String structureId) {
        // A project picture is stored by the id after the prefix, in a separate drafts folder.
        boolean draft = structureId.startsWith(ProjectPreview.PREFIX);
        String id = draft
                ? structureId.substring(ProjectPreview.PREFIX.length())
                : structureId;
        int colon = id.indexOf(':');
        // Both namespace and path must be lower-case identifier characters and contain no ".."; for
        // example "minecraft:village/plains" becomes minecraft/village/plains.png.
        if (colon <= 0 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.contains("..")) {
            return null;
        }
        // Drafts go under "+drafts", which the identifier pattern cannot produce as a namespace,
        // so they never mix with real namespaces.
        Path base = draft ? folder.resolve("+drafts") : folder;
        Path file = base.resolve(id.substring(0, colon)).resolve(id.substring(colon + 1) + ".png");
        // A path part beginning with "/" resolves as absolute, so only a file under the base is kept.
        return file.normalize().startsWith(base) ? file : null;
    }

    /**
     * A cache folder for this world seed, selected packs and loaded mod set, so pictures are
     * redrawn when any of them changes.
     */
    private static Path folder(MinecraftServer server) {
        List<String> parts = new ArrayList<>();
        parts.add("format " + FORMAT);
        // Seed, packs and mods all go into the key, so a change to any of them selects a fresh
        // folder and the old pictures are left unused.
        parts.add("seed " + server.overworld().getSeed());
        parts.add("packs " + String.join(",", server.getPackRepository().getSelectedIds()));
        parts.add("mods " + mods());
        String key = hash(String.join("\n", parts));
        return KineticPlatform.gameDirectory()
                .resolve("kineticcore").resolve("cache").resolve("structure_thumbnails")
                .resolve(key.length() > 16 ? key.substring(0, 16) : key);
    }

    /** Hash of the loaded mods with their file names and sizes, cached until {@link #stop}. */
    private static String mods() {
        String hash = modsHash;
        if (hash != null) {
            return hash;
        }
        StringBuilder text = new StringBuilder();
        // Plugin order matters: the same mods in a different order give a different hash and a new
        // folder.
        for (KineticPlatform.LoadedMod mod : KineticPlatform.loadedMods()) {
            text.append(mod.id());
            Path source = mod.sourcePath();
            if (source != null) {
                text.append(' ').append(source.getFileName());
                try {
                    if (Files.isRegularFile(source)) {
                        // The file size stands in for content, so a replaced jar with the same
                        // name and size keeps the old pictures.
                        text.append(' ').append(Files.size(source));
                    }
                } catch (IOException ignored) {
                    // no size, the id and file name still count
                }
            }
            text.append('\n');
        }
        hash = hash(text.toString());
        modsHash = hash;
        return hash;
    }

    private static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Fallback only if the platform lacks SHA-256; the hash has just 8 hex digits at most,
            // so different keys can collide.
            return Integer.toHexString(text.hashCode());
        }
    }
}
