/*
 * Stores, for each save, a JSON list of where structure drafts were placed and how large their
 * footprints are, so a block position can later be traced back to its draft. record rewrites the
 * whole list to a file under the world folder, replacing any earlier entry for the same draft,
 * dimension and corner. at scans that list for the footprint containing a position. Both go
 * through read and file, and both log failures instead of throwing.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/** Per-world registry linking placed structure footprints to drafts. */
public final class PlacedDrafts {
    private PlacedDrafts() {
    }

    /** A placed draft and the minimum corner it was placed at. */
    public record Instance(String id, BlockPos min) {
    }

    /** Stable per-save key derived from the world path and seed. */
    public static String worldKey(ServerLevel level) {
        // The absolute, normalised world path and the seed, joined by '|', feed a name-based UUID,
        // so the same save at the same path always gives the same key, while a moved save folder
        // or a different seed changes it.
        String identity = level.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
            + "|"
            + level.getSeed();
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static void record(ServerLevel level, StructureProject project, BlockPos min) {
        String dimension = level.dimension().identifier().toString();
        Path file = file(level);
        try {
            JsonArray entries = read(file);
            // Iterates backwards so removals don't shift entries not yet visited; only an entry
            // matching dimension, corner and draft id is dropped, so other drafts placed at the
            // same corner remain.
            for (int i = entries.size() - 1; i >= 0; i--) {
                JsonObject entry = entries.get(i).getAsJsonObject();
                if (entry.get("dimension").getAsString().equals(dimension)
                        && pos(entry).equals(min)
                        && entry.get("id").getAsString().equals(project.id)) {
                    entries.remove(i);
                }
            }
            JsonObject e = new JsonObject();
            e.addProperty("id", project.id);
            e.addProperty("dimension", dimension);
            e.addProperty("x", min.getX());
            e.addProperty("y", min.getY());
            e.addProperty("z", min.getZ());
            // Footprint size comes from project.size in width, height, depth order, and at() tests
            // positions against it.
            e.addProperty("width", project.size[0]);
            e.addProperty("height", project.size[1]);
            e.addProperty("depth", project.size[2]);
            entries.add(e);
            Files.createDirectories(file.getParent());
            // Atomic replacement prevents an interrupted write from damaging the whole registry.
            Path temp = Files.createTempFile(file.getParent(), "placed-drafts-", ".tmp");
            try {
                Files.writeString(temp, entries.toString(), StandardCharsets.UTF_8);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temp file is gone and this does nothing; after a
                // failure it removes the leftover.
                Files.deleteIfExists(temp);
            }
        } catch (RuntimeException | IOException e) {
            // Failures, including malformed entries, are logged and swallowed, so the caller gets
            // no signal that the link was not saved.
            LogUtils.getLogger().warn("Could not save editor link for placed draft {}", project.id, e);
        }
    }

    public static @Nullable Instance at(ServerLevel level, BlockPos target) {
        try {
            JsonArray entries = read(file(level));
            // Newest entries are checked first, so where footprints overlap, the most recently
            // recorded one wins.
            for (int i = entries.size() - 1; i >= 0; i--) {
                JsonObject e = entries.get(i).getAsJsonObject();
                if (level.dimension().identifier().toString().equals(e.get("dimension").getAsString())) {
                    BlockPos min = pos(e);
                    int dx = target.getX() - min.getX();
                    int dy = target.getY() - min.getY();
                    int dz = target.getZ() - min.getZ();
                    // The footprint is half-open: for min (10, 64, 10) and width 5, x from 10 to
                    // 14 is inside and 15 is not; entries whose draft no longer exists in
                    // ProjectStore are skipped and older ones are still checked.
                    if (dx >= 0 && dy >= 0 && dz >= 0
                            && dx < e.get("width").getAsInt()
                            && dy < e.get("height").getAsInt()
                            && dz < e.get("depth").getAsInt()
                            && ProjectStore.exists(e.get("id").getAsString())) {
                        return new Instance(e.get("id").getAsString(), min);
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            // Any read or parse failure returns null, the same as no match.
            LogUtils.getLogger().warn("Could not read placed draft links", e);
        }
        return null;
    }

    private static BlockPos pos(JsonObject e) {
        return new BlockPos(e.get("x").getAsInt(), e.get("y").getAsInt(), e.get("z").getAsInt());
    }

    private static JsonArray read(Path file) throws IOException {
        // A missing file reads as an empty list; an existing file must hold a top-level JSON
        // array.
        if (!Files.exists(file)) return new JsonArray();
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    private static Path file(ServerLevel level) {
        // One file per save covers every dimension, which is why each entry stores its dimension.
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("realmcontrol/placed_drafts.json");
    }
}
