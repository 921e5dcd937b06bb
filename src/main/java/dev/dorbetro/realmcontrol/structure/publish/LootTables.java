/*
 * Manages loot-table JSON files inside the RealmControl pack folder: listing known table ids,
 * checking existence, creating tables (empty, copied, or built from a container in a structure
 * draft), and reading or saving them as WeightedLoot. Paths come from packFile, which rejects dot
 * and empty segments. safeFile additionally rejects symlinks and components whose real path leaves
 * the pack. Saves carry a SHA-256 revision of the file's bytes, so an edit made against an older
 * read is refused instead of overwriting the file. Writes go to a temp file in the target folder
 * and are then moved into place. Failures come back as translated Components or EditResult values
 * rather than exceptions.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.project.Tile;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

/**
 * Creates and edits loot-table files under the RealmControl pack.
 */
public final class LootTables {

    /**
     * Also used to compute the revision after saving, so it must produce exactly the text write
     * stores.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Loot-table folder names: the one this class writes under, and the other spelling. */
    public static final String FOLDER = "loot_table";
    public static final String OTHER_FOLDER = "loot_tables";

    /** Where a new table's content comes from. */
    public enum Kind { EMPTY, COPY, ITEMS }

    private LootTables() {}

    /** The {@code loot_table} resource path for a loot-table ID. */
    public static Path packFile(Identifier id) {
        // Splitting with limit -1 keeps trailing empty segments, so "a:x/" and "a:x//y" are
        // rejected as well as "a:../y" or a namespace of "." or "..".
        if (id == null || id.getNamespace().equals(".") || id.getNamespace().equals("..")
                || List.of(id.getPath().split("/", -1)).stream().anyMatch(part ->
                        part.isEmpty() || part.equals(".") || part.equals(".."))) {
            throw new IllegalArgumentException("Invalid loot table ID");
        }
        // E.g. "mymod:chests/tower" maps to <pack>/data/mymod/loot_table/chests/tower.json.
        return Publisher.packFolder().resolve("data").resolve(id.getNamespace())
                .resolve(FOLDER).resolve(id.getPath() + ".json");
    }

    /**
     * Resolves the canonical file and rejects symbolic links anywhere on its path
     * under the pack.
     */
    private static Path safeFile(Identifier id) throws IOException {
        // Checks each component from the pack root down to the file. A component that does not
        // exist yet passes, so this also works for a table about to be created.
        Path root = Publisher.packFolder().toAbsolutePath().normalize();
        Path file = packFile(id).toAbsolutePath().normalize();
        Path ancestor = root;
        for (Path part : root.relativize(file)) {
            ancestor = ancestor.resolve(part);
            if (Files.isSymbolicLink(ancestor)
                    || (Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)
                    && !ancestor.toRealPath().startsWith(root.toRealPath()))) {
                throw new IOException("Path outside the RealmControl pack");
            }
        }
        return file;
    }

    /**
     * Every table the server knows: the built-in/datapack set plus the pack's own
     * files.
     */
    public static List<String> ids(MinecraftServer server) {
        // Sorted set, so a table that is both loaded and present as a pack file is listed once.
        TreeSet<String> ids = new TreeSet<>();
        loaded(server).forEach(id -> ids.add(id.toString()));
        Path data = Publisher.packFolder().resolve("data");
        if (Files.isDirectory(data)) {
            try (var namespaces = Files.list(data)) {
                for (Path namespace : namespaces.filter(Files::isDirectory).toList()) {
                    Path folder = namespace.resolve(FOLDER);
                    if (!Files.isDirectory(folder)) continue;
                    try (var files = Files.walk(folder)) {
                        files.filter(file -> file.getFileName().toString().endsWith(".json"))
                                .forEach(file -> {
                                    // Separators become "/" and the ".json" suffix is cut, e.g.
                                    // data/mymod/loot_table/chests/a.json becomes
                                    // "mymod:chests/a".
                                    String path = folder.relativize(file).toString().replace('\\', '/');
                                    ids.add(namespace.getFileName() + ":"
                                            + path.substring(0, path.length() - ".json".length()));
                                });
                    }
                }
            } catch (IOException ignored) {
                // Return what was collected so far.
            }
        }
        return new ArrayList<>(ids);
    }

    /** The tables the world actually has, including the datapack's own. */
    private static Collection<Identifier> loaded(MinecraftServer server) {
        // Loot tables sit in the server's reloadable registries, which hold what the last data
        // load produced. A pack file written later is found only by the disk checks in ids and
        // exists.
        return ((RegistryAccess) server.reloadableRegistries().lookup())
                .lookupOrThrow(Registries.LOOT_TABLE).keySet();
    }

    public static boolean exists(MinecraftServer server, String table) {
        Identifier id = Identifier.tryParse(table);
        // The disk check runs only for ids that pass validId, so packFile is never asked to
        // resolve an unchecked name.
        return id != null && (loaded(server).contains(id)
                || StructureProject.validId(table) && Files.isRegularFile(packFile(id)));
    }

    /**
     * Item ids inside the pack's table file that no registered item answers to.
     */
    public static List<String> missingItems(String table) {
        Identifier id = Identifier.tryParse(table);
        List<String> missing = new ArrayList<>();
        // Invalid ids give an empty list, and a read or parse failure below returns the names
        // found up to that point.
        if (id == null || !StructureProject.validId(table)) return missing;
        try {
            Path path = safeFile(id);
            if (Files.isRegularFile(path)) {
                collectMissing(JsonParser.parseString(
                        Files.readString(path, StandardCharsets.UTF_8)), missing);
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable table yields what was found so far.
        }
        return missing;
    }

    /**
     * Walks the whole JSON tree. An object whose "type" is "minecraft:item" or "item" and whose
     * "name" is a primitive is checked against the item registry. Recursion continues into every
     * child, so nested entries are reached too. A name is added once per occurrence, so duplicates
     * are possible.
     */
    private static void collectMissing(JsonElement element, List<String> missing) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray())
                collectMissing(child, missing);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        String type = object.has("type") && object.get("type").isJsonPrimitive()
                ? object.get("type").getAsString() : "";
        if ((type.equals("minecraft:item") || type.equals("item"))
                && object.has("name") && object.get("name").isJsonPrimitive()) {
            Identifier item = Identifier.tryParse(object.get("name").getAsString());
            if (item == null || !BuiltInRegistries.ITEM.containsKey(item))
                missing.add(object.get("name").getAsString());
        }
        for (Map.Entry<String, JsonElement> child : object.entrySet())
            collectMissing(child.getValue(), missing);
    }

    /**
     * Creates {@code table}; returns the failure, or null on success. {@code source}
     * names the table to copy and {@code projectId} the draft to read containers
     * from, depending on {@code kind}.
     */
    @Nullable
    public static Component create(MinecraftServer server, String table, Kind kind,
                                   String source, String projectId, int[] pos) {
        // Validation order: the new table id, then projectId (checked for every kind), then source
        // only for COPY. The table is refused if the server knows it, the pack has the file, or
        // another pack provides it.
        Identifier id = Identifier.tryParse(table);
        if (id == null || !StructureProject.validId(table)) {
            return KineticI18n.translatable("msg.realmcontrol.structure.loot.bad_id", table);
        }
        if (!StructureProject.validId(projectId)
                || kind == Kind.COPY && !StructureProject.validId(source)) {
            return KineticI18n.translatable("msg.realmcontrol.structure.loot.bad_id",
                    kind == Kind.COPY ? source : projectId);
        }
        if (exists(server, table) || foreignResource(server, id)) {
            return KineticI18n.translatable("msg.realmcontrol.structure.loot.exists", table);
        }

        JsonObject json;
        try {
            // A null result (COPY source not found) becomes no_source. Any exception, including
            // the IOExceptions that fromItems throws for a missing draft, tile or container,
            // becomes read_failed.
            json = switch (kind) {
                case EMPTY -> emptyTable();
                case COPY -> read(server, source);
                case ITEMS -> fromItems(projectId, pos);
            };
        } catch (IOException | RuntimeException e) {
            return KineticI18n.translatable("msg.realmcontrol.structure.loot.read_failed",
                    source, String.valueOf(e.getMessage()));
        }
        if (json == null) {
            return KineticI18n.translatable("msg.realmcontrol.structure.loot.no_source", source);
        }
        try {
            // writeNew refuses to replace a file, so a table created by someone else after the
            // checks above surfaces as save_failed.
            Path file = safeFile(id);
            Publisher.ensurePackMeta(Publisher.packFolder(), false);
            writeNew(file, json);
        } catch (IOException e) {
            return KineticI18n.translatable("msg.realmcontrol.structure.project.save_failed",
                    String.valueOf(e.getMessage()));
        }
        return null;
    }

    /** The table's revision and decoded rules, or why they cannot be edited. */
    public record EditResult(boolean success, String revision, @Nullable WeightedLoot rules, Component message) {

        /**
         * A failed result carries an empty revision and no rules.
         */
        public static EditResult problem(String key, Object... args) {
            return new EditResult(false, "", null, KineticI18n.translatable(key, args));
        }
    }

    /** Whether a pack other than RealmControl provides this table. */
    private static boolean foreignResource(MinecraftServer server, Identifier id) {
        // Builds the table's resource path inside data packs, e.g.
        // "mymod:loot_table/chests/a.json". Any pack in the resource stack other than
        // "realmcontrol" counts as foreign.
        Identifier location = Identifier.tryParse(id.getNamespace() + ":" + FOLDER + "/" + id.getPath() + ".json");
        return server.getResourceManager().getResourceStack(location).stream().anyMatch(resource ->
                !"realmcontrol".equals(resource.sourcePackId()));
    }

    public static EditResult readWeighted(MinecraftServer server, String name) {
        if (!StructureProject.validId(name)) return EditResult.problem("msg.realmcontrol.structure.loot.bad_id", name);
        Identifier id = Identifier.tryParse(name);
        try {
            Path file = safeFile(id);
            // Editing is limited to regular pack files of at most 256 KiB (262144 bytes) that no
            // other pack also provides. Every failure, including parse errors, collapses into
            // read_only.
            if (!Files.isRegularFile(file) || Files.size(file) > 256 * 1024
                    || foreignResource(server, id)) {
                return EditResult.problem("msg.realmcontrol.structure.loot.weighted.read_only");
            }
            byte[] bytes = Files.readAllBytes(file);
            WeightedLoot rules = WeightedLoot.fromTable(JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
            // The revision is the SHA-256 hex of the exact bytes read, which saveWeighted later
            // compares.
            return new EditResult(true, hash(bytes), rules,
                    KineticI18n.translatable("msg.realmcontrol.structure.loot.weighted.loaded", name));
        } catch (IOException | RuntimeException exception) {
            return EditResult.problem("msg.realmcontrol.structure.loot.weighted.read_only");
        }
    }

    private static String hash(byte[] bytes) {
        return Hashing.sha256().hashBytes(bytes).toString();
    }

    public static EditResult saveWeighted(MinecraftServer server, String name,
            String revision, WeightedLoot rules) {
        if (!StructureProject.validId(name)) return EditResult.problem("msg.realmcontrol.structure.loot.bad_id", name);
        Identifier id = Identifier.tryParse(name);
        // Every item must be a registered item before anything is touched on disk.
        for (WeightedLoot.Entry entry : rules.entries()) {
            Identifier item = Identifier.tryParse(entry.item());
            if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) {
                return EditResult.problem("msg.realmcontrol.structure.loot.weighted.unknown_item", entry.item());
            }
        }
        try {
            Path file = safeFile(id);
            // An empty revision means create, refused if the table exists anywhere. Otherwise the
            // file is read again and its hash must equal the caller's revision. A mismatch means
            // it changed since the caller loaded it. A failed re-read is returned as-is.
            if (revision.isEmpty()) {
                if (exists(server, name) || foreignResource(server, id)) {
                    return EditResult.problem("msg.realmcontrol.structure.loot.exists", name);
                }
            } else {
                EditResult latest = readWeighted(server, name);
                if (!latest.success()) return latest;
                if (!latest.revision().equals(revision)) {
                    return EditResult.problem("msg.realmcontrol.structure.loot.weighted.changed");
                }
            }
            Publisher.ensurePackMeta(Publisher.packFolder(), false);
            JsonObject json = rules.toTable();
            // Creating uses the non-replacing move; updating replaces the file atomically.
            if (revision.isEmpty()) writeNew(file, json);
            else write(file, json);
            // The new revision hashes the same UTF-8 GSON text that write stored. While the file
            // is untouched, the next readWeighted yields this same value, so a follow-up save
            // matches.
            String saved = hash(GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            return new EditResult(true, saved, rules,
                    KineticI18n.translatable("msg.realmcontrol.structure.loot.weighted.saved", name));
        } catch (IOException | RuntimeException exception) {
            return EditResult.problem("msg.realmcontrol.structure.project.save_failed",
                    String.valueOf(exception.getMessage()));
        }
    }

    /**
     * Minimal chest table: one pool with one roll and no entries.
     */
    private static JsonObject emptyTable() {
        JsonObject pool = new JsonObject();
        pool.addProperty("rolls", 1);
        pool.add("entries", new JsonArray());
        JsonArray pools = new JsonArray();
        pools.add(pool);
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:chest");
        json.add("pools", pools);
        return json;
    }

    @Nullable
    private static JsonObject read(MinecraftServer server, String table)
            throws IOException {
        // The pack's own file takes priority; otherwise the resource manager supplies the table
        // from any loaded pack. Null means an invalid id or no such table.
        Identifier id = Identifier.tryParse(table);
        if (id == null || !StructureProject.validId(table)) return null;
        Path file = safeFile(id);
        if (Files.isRegularFile(file)) return readFile(file);
        Optional<Resource> resource = server
                .getResourceManager().getResource(Identifier.tryParse(
                        id.getNamespace() + ":" + FOLDER + "/" + id.getPath() + ".json"));
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Builds a table whose single pool holds the items of one container in the draft. */
    private static JsonObject fromItems(String projectId, int[] pos) throws IOException {
        // pos is a draft-relative block position. x and z are divided by tileSize to find the
        // tile, and the remainder picks the cell, with y used as-is. E.g. tileSize 16 and pos (37,
        // 5, 10) give tile (2, 0) and cell (5, 5, 10).
        StructureProject project = ProjectStore.load(projectId);
        if (project == null) throw new IOException("no draft " + projectId);
        int tileX = pos[0] / project.tileSize;
        int tileZ = pos[2] / project.tileSize;
        Tile tile = ProjectStore.readTile(projectId, tileX, tileZ);
        if (tile == null) throw new IOException("no tile");
        CompoundTag data = tile.blockEntities.get(tile.cell(
                pos[0] - tileX * project.tileSize, pos[1], pos[2] - tileZ * project.tileSize));
        if (data == null) throw new IOException("no container");

        ListTag list = data.getListOrEmpty("Items");
        // Aggregate by item: equal stacks become one entry with a count range.
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, JsonObject> extras = new LinkedHashMap<>();
        int stacks = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompoundOrEmpty(i);
            String item = tag.getStringOr("id", "");
            int count = itemCount(tag);
            // Stacks without an id or with a count of zero or less are ignored and do not add to
            // stacks.
            if (item.isEmpty() || count <= 0) continue;
            stacks++;
            // Keeps [min, max] of counts per item. E.g. dirt stacks of 3, 10 and 5 give [3, 10].
            // Only the first stack's components are kept for each item.
            int[] range = counts.computeIfAbsent(item, key -> new int[] {count, count});
            range[0] = Math.min(range[0], count);
            range[1] = Math.max(range[1], count);
            if (!extras.containsKey(item)) extras.put(item, itemData(tag));
        }

        JsonArray entries = new JsonArray();
        for (Map.Entry<String, int[]> item : counts.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", "minecraft:item");
            entry.addProperty("name", item.getKey());
            entry.addProperty("weight", 1);
            JsonArray functions = new JsonArray();
            int[] range = item.getValue();
            // A [1, 1] range adds no set_count, equal bounds give a constant, and otherwise a
            // uniform range, e.g. [3, 10] gives uniform 3..10.
            if (range[0] != 1 || range[1] != 1) {
                JsonObject set = new JsonObject();
                set.addProperty("function", "minecraft:set_count");
                if (range[0] == range[1]) set.addProperty("count", range[0]);
                else {
                    JsonObject uniform = new JsonObject();
                    uniform.addProperty("type", "minecraft:uniform");
                    uniform.addProperty("min", range[0]);
                    uniform.addProperty("max", range[1]);
                    set.add("count", uniform);
                }
                functions.add(set);
            }
            JsonObject extra = extras.get(item.getKey());
            if (extra != null) functions.add(extra);
            if (!functions.isEmpty()) entry.add("functions", functions);
            entries.add(entry);
        }

        JsonObject table = emptyTable();
        JsonObject pool = table.getAsJsonArray("pools").get(0).getAsJsonObject();
        // Rolls equal the number of stacks, at least 1, and every entry has weight 1. E.g. three
        // dirt stacks and one sword give 4 rolls over 2 equally weighted entries.
        pool.addProperty("rolls", Math.max(1, stacks));
        pool.add("entries", entries);
        return table;
    }

    /** The stack's size, or 0 when it has none. */
    private static int itemCount(CompoundTag tag) {
        return tag.getIntOr("count", 0);
    }

    /**
     * Carries a stack's components over through a {@code set_components} function;
     * stacks without components get none.
     */
    @Nullable
    private static JsonObject itemData(CompoundTag tag) {
        // No "components" compound, or an empty one, means no function.
        if (!(tag.get("components") instanceof CompoundTag components)
                || components.isEmpty()) return null;
        JsonObject function = new JsonObject();
        function.addProperty("function", "minecraft:set_components");
        // The NBT compound is converted to JSON through NbtOps and JsonOps.
        function.add("components", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, components));
        return function;
    }

    /** A copy of the table without {@code set_nbt} or {@code set_components} functions. */
    static JsonObject otherFormat(JsonObject table) {
        // Works on a deep copy so the caller's table is left unchanged.
        JsonObject copy = table.deepCopy();
        stripFunctions(copy);
        return copy;
    }

    private static void stripFunctions(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // Iterates backwards so removing index i does not shift the elements still to visit.
            // Names are matched by suffix, so namespaced and bare forms are both removed. A
            // removed function is not descended into.
            for (int i = array.size() - 1; i >= 0; i--) {
                JsonElement child = array.get(i);
                if (child.isJsonObject() && child.getAsJsonObject().has("function")) {
                    String function = child.getAsJsonObject().get("function").getAsString();
                    if (function.endsWith("set_nbt") || function.endsWith("set_components")) {
                        array.remove(i);
                        continue;
                    }
                }
                stripFunctions(child);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child
                    : element.getAsJsonObject().entrySet()) stripFunctions(child.getValue());
        }
    }

    static JsonObject readFile(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    static void write(Path file, JsonObject json) throws IOException {
        write(file, json, true);
    }

    private static void writeNew(Path file, JsonObject json)
            throws IOException {
        write(file, json, false);
    }

    private static void write(Path file, JsonObject json, boolean replace)
            throws IOException {
        // The temp file lives in the target folder, keeping the move on one file system, which
        // ATOMIC_MOVE depends on.
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), ".realmcontrol-loot-", ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
            if (replace) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } else {
                // Without REPLACE_EXISTING this move throws if the target already exists, so a new
                // table never overwrites one.
                Files.move(temp, file);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Tables named by {@code markers} that the server does not know.
     */
    static List<String> unknownTables(MinecraftServer server, Markers markers) {
        // Keeps the order of markers.tables() and checks each name with exists.
        List<String> unknown = new ArrayList<>();
        for (String table : markers.tables()) {
            if (!exists(server, table)) unknown.add(table);
        }
        return unknown;
    }
}
