/*
 * Holds the per-project editor decisions for a captured structure: how containers handle loot,
 * spawner settings, a keep rule for each entity type, and marks for individual entities. Lookups
 * match containers and spawners by exact block position, and entity marks by type plus a 0.001
 * tolerance on each axis. keeps decides an entity's fate by letting an instance mark override its
 * type rule, and that rule defaults to keep. toJson and fromJson convert the whole set to and from
 * a JSON object, with fromJson bounding and normalising values, and copy reuses that round trip.
 * carryOver runs on freshly captured markers and takes the previous set as its argument, so editor
 * choices survive a re-capture.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Editor metadata kept alongside a structure project. Containers and spawners
 * are keyed by block position; entities by type and position.
 *
 * Defaults mean "do nothing": keep items and mobs, no loot tables, and entity
 * types are kept unless a rule or mark says otherwise.
 */
public final class Markers {

    /**
     * Kept in list order; container() and spawner() return the first record at a position, so a
     * duplicate position hides any later entries there.
     */
    public List<Container> containers = new ArrayList<>();
    public List<Spawner> spawners = new ArrayList<>();
    /** entity-type id -> keep-by-default (rule layer); absent = keep. */
    public Map<String, Boolean> entityTypes = new LinkedHashMap<>();
    /** Per-instance entity marks. */
    public List<EntityMark> entities = new ArrayList<>();

    /** Cap on stored entities. */
    public static final int MAX_ENTITIES = 4096;

    /**
     * One container captured in the structure, identified by its block position and block id.
     */
    public static final class Container {
        public int x, y, z;
        public String block = "";
        /** Whether the container was marked as lootable. */
        public boolean lootable;
        /** Captured stack count (informational). */
        public int items;
        /** "keep" or "table"; a table is only used for lootable containers
         * with a non-blank table id. */
        public String mode = "keep";
        public String table = "";

        /**
         * True only when all three conditions hold; for example, mode "table" with table "  "
         * still returns false because the id is blank.
         */
        public boolean usesTable() {
            return lootable && "table".equals(mode) && !table.isBlank();
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            // Position is written as a three-element integer array under "pos", and fromJson reads
            // it back as x, y, z in that order.
            o.add("pos", StructureProject.ints(new int[]{x, y, z}));
            o.addProperty("block", block);
            o.addProperty("lootable", lootable);
            o.addProperty("items", items);
            o.addProperty("mode", mode);
            o.addProperty("table", table);
            return o;
        }

        static Container fromJson(JsonObject o) {
            Container c = new Container();
            var p = StructureProject.intArray(o.getAsJsonArray("pos"), 3);
            c.x = p[0]; c.y = p[1]; c.z = p[2];
            c.block = StructureProject.stringOf(o, "block", "");
            // A missing lootable flag reads as false rather than failing.
            c.lootable = o.has("lootable") && o.get("lootable").getAsBoolean();
            c.items = StructureProject.intOf(o, "items", 0);
            // mode is read with "keep" as its default and passed through StructureProject.oneOf
            // with the two allowed values.
            c.mode = StructureProject.oneOf(StructureProject.stringOf(o, "mode", "keep"), "keep", "table");
            c.table = StructureProject.stringOf(o, "table", "");
            return c;
        }
    }

    /**
     * One weighted entry in a custom spawner pool; fromJson passes the weight to clamp with bounds
     * 1 and 1000.
     */
    public record Mob(String id, int weight) {}

    public static final class Spawner {
        public int x, y, z;
        public String block = "";
        /** Entity of the source spawner, empty if unknown. */
        public String entity = "";
        /** "keep" or "custom"; custom applies only with a non-empty mob pool. */
        public String mode = "keep";
        public List<Mob> mobs = new ArrayList<>();
        // Vanilla defaults.
        public int minDelay = 200;
        public int maxDelay = 800;
        public int count = 4;
        public int maxNearby = 6;
        public int playerRange = 16;
        public int spawnRange = 4;

        /**
         * Returns false for "custom" with an empty mob list, the same result as for "keep".
         */
        public boolean custom() {
            return "custom".equals(mode) && !mobs.isEmpty();
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.add("pos", StructureProject.ints(new int[]{x, y, z}));
            o.addProperty("block", block);
            o.addProperty("entity", entity);
            o.addProperty("mode", mode);
            // Mobs are written as an array of id/weight objects, in pool order.
            JsonArray m = new JsonArray();
            for (var mob : mobs) {
                JsonObject e = new JsonObject();
                e.addProperty("id", mob.id());
                e.addProperty("weight", mob.weight());
                m.add(e);
            }
            o.add("mobs", m);
            o.addProperty("min_delay", minDelay);
            o.addProperty("max_delay", maxDelay);
            o.addProperty("count", count);
            o.addProperty("max_nearby", maxNearby);
            o.addProperty("player_range", playerRange);
            o.addProperty("spawn_range", spawnRange);
            return o;
        }

        static Spawner fromJson(JsonObject o) {
            Spawner s = new Spawner();
            var p = StructureProject.intArray(o.getAsJsonArray("pos"), 3);
            s.x = p[0]; s.y = p[1]; s.z = p[2];
            s.block = StructureProject.stringOf(o, "block", "");
            s.entity = StructureProject.stringOf(o, "entity", "");
            s.mode = StructureProject.oneOf(StructureProject.stringOf(o, "mode", "keep"), "keep", "custom");
            if (o.has("mobs")) {
                // Entries with a blank or missing id are skipped; a missing weight defaults to 1
                // before the 1..1000 bounds are applied.
                for (JsonElement el : o.getAsJsonArray("mobs")) {
                    JsonObject m = el.getAsJsonObject();
                    String id = StructureProject.stringOf(m, "id", "");
                    if (!id.isBlank()) {
                        s.mobs.add(new Mob(id, StructureProject.clamp(StructureProject.intOf(m, "weight", 1), 1, 1000)));
                    }
                }
            }
            // Each timing and range value defaults to the field's initial value when absent, then
            // goes through StructureProject.clamp with the bounds shown.
            s.minDelay = StructureProject.clamp(StructureProject.intOf(o, "min_delay", s.minDelay), 0, Short.MAX_VALUE);
            // The lower bound passed here is the minDelay already read, so that line must stay
            // first; otherwise the bound would be the default 200.
            s.maxDelay = StructureProject.clamp(StructureProject.intOf(o, "max_delay", s.maxDelay), s.minDelay, Short.MAX_VALUE);
            s.count = StructureProject.clamp(StructureProject.intOf(o, "count", s.count), 1, 64);
            s.maxNearby = StructureProject.clamp(StructureProject.intOf(o, "max_nearby", s.maxNearby), 1, 256);
            s.playerRange = StructureProject.clamp(StructureProject.intOf(o, "player_range", s.playerRange), 1, 128);
            s.spawnRange = StructureProject.clamp(StructureProject.intOf(o, "spawn_range", s.spawnRange), 1, 64);
            return s;
        }
    }

    /**
     * One captured entity instance with an optional keep override and optional stored data.
     */
    public static final class EntityMark {
        /** Longest data string accepted when reading; longer ones are dropped. */
        public static final int MAX_DATA = 64 * 1024;

        public String type = "";
        public double x, y, z;
        /** Origin entity UUID. */
        public String sourceUuid = "";
        /** Display name, shown in the entity list. */
        public String name = "";
        /** Per-instance keep override; null = follow the type rule. */
        public @Nullable Boolean keep;
        /** Stored entity data; null = none. */
        public @Nullable String data;

        public String key() {
            return "e:" + type + "@" + x + "," + y + "," + z;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            // Empty strings and null fields are left out here, and fromJson restores them as empty
            // or null, so the round trip is unchanged.
            if (!sourceUuid.isEmpty()) o.addProperty("source_uuid", sourceUuid);
            JsonArray p = new JsonArray();
            p.add(x); p.add(y); p.add(z);
            o.add("pos", p);
            if (!name.isEmpty()) o.addProperty("name", name);
            if (keep != null) o.addProperty("keep", keep);
            if (data != null) o.addProperty("data", data);
            return o;
        }

        static EntityMark fromJson(JsonObject o) {
            EntityMark e = new EntityMark();
            e.type = StructureProject.stringOf(o, "type", "");
            e.sourceUuid = StructureProject.stringOf(o, "source_uuid", "");
            // pos must be present with three numbers; unlike the other fields it has no fallback.
            JsonArray p = o.getAsJsonArray("pos");
            e.x = p.get(0).getAsDouble();
            e.y = p.get(1).getAsDouble();
            e.z = p.get(2).getAsDouble();
            e.name = StructureProject.stringOf(o, "name", "");
            // keep has three states: when absent it stays null, so the type rule applies.
            e.keep = o.has("keep") ? o.get("keep").getAsBoolean() : null;
            String d = StructureProject.stringOf(o, "data", "");
            // Empty or oversized data is dropped.
            e.data = (!d.isEmpty() && d.length() <= MAX_DATA) ? d : null;
            return e;
        }
    }

    // --- Behaviour ---

    public boolean keeps(String type, double x, double y, double z) {
        // An instance override wins; with no mark, or a mark whose keep is null, the type rule
        // decides.
        EntityMark mark = entity(type, x, y, z);
        if (mark != null && mark.keep != null) return mark.keep;
        return keepsType(type);
    }

    public boolean keeps(EntityMark mark) {
        return mark.keep != null ? mark.keep : keepsType(mark.type);
    }

    public boolean keepsType(String type) {
        // Types with no rule are kept, so an empty map keeps everything.
        return entityTypes.getOrDefault(type, true);
    }

    public @Nullable Container container(int x, int y, int z) {
        // Linear scan by exact position; returns null when no record sits there.
        for (Container c : containers) if (c.x == x && c.y == y && c.z == z) return c;
        return null;
    }

    public @Nullable Spawner spawner(int x, int y, int z) {
        for (Spawner s : spawners) if (s.x == x && s.y == y && s.z == z) return s;
        return null;
    }

    public @Nullable EntityMark entity(String type, double x, double y, double z) {
        for (EntityMark e : entities) {
            // Coordinates match within 0.001 on each axis, so positions that differ only by tiny
            // floating-point error still match; the first mark in list order wins.
            if (e.type.equals(type) && Math.abs(e.x - x) < 0.001 && Math.abs(e.y - y) < 0.001 && Math.abs(e.z - z) < 0.001) {
                return e;
            }
        }
        return null;
    }

    /** The entity mark behind a key of the form {@code e:type@x,y,z}
     * (see {@link EntityMark#key()}). */
    public @Nullable EntityMark entityByKey(String key) {
        if (!key.startsWith("e:")) return null;
        int at = key.lastIndexOf('@');
        if (at < 0) return null;
        String[] position = key.substring(at + 1).split(",");
        // Anything other than exactly three comma-separated parts yields null.
        if (position.length != 3) return null;
        try {
            return entity(
                key.substring(2, at),
                Double.parseDouble(position[0]),
                Double.parseDouble(position[1]),
                Double.parseDouble(position[2]));
        } catch (NumberFormatException ignored) {
            // Unparseable numbers yield null instead of an exception.
            return null;
        }
    }

    /** Entities that will actually be stored (keep-by-rule or keep-by-instance). */
    public int keptEntities() {
        int n = 0;
        // Uses the same resolution as keeps(EntityMark), so a mark without an override counts
        // according to its type rule.
        for (EntityMark e : entities) if (keeps(e)) n++;
        return n;
    }

    /** Loot table ids referenced by container rules. */
    public List<String> tables() {
        List<String> out = new ArrayList<>();
        for (Container c : containers) {
            // Collects each distinct table id once, in the order first seen, skipping containers
            // whose usesTable() is false.
            if (c.usesTable() && !out.contains(c.table)) out.add(c.table);
        }
        return out;
    }

    /**
     * Carries prior editor metadata onto re-captured records matched by
     * position. Containers and spawners only match when the block type still
     * agrees; entities match by type at nearly the same place.
     * Entity type rules always carry over.
     */
    public void carryOver(Markers old) {
        Map<Cell, Container> oldContainers = new HashMap<>();
        // With putIfAbsent, the first old record at a position wins if the old list holds
        // duplicates.
        for (Container c : old.containers) oldContainers.putIfAbsent(new Cell(c.x, c.y, c.z), c);
        for (Container c : containers) {
            Container prev = oldContainers.get(new Cell(c.x, c.y, c.z));
            // Only mode and table carry over; lootable, items and block keep their re-captured
            // values, and a changed block id discards the old choice.
            if (prev != null && prev.block.equals(c.block)) {
                c.mode = prev.mode;
                c.table = prev.table;
            }
        }

        Map<Cell, Spawner> oldSpawners = new HashMap<>();
        for (Spawner s : old.spawners) oldSpawners.putIfAbsent(new Cell(s.x, s.y, s.z), s);
        for (Spawner s : spawners) {
            Spawner prev = oldSpawners.get(new Cell(s.x, s.y, s.z));
            // The entity field stays as captured; editor decisions carry.
            if (prev != null && prev.block.equals(s.block)) {
                s.mode = prev.mode;
                // The mob list is copied, so later edits to either set don't affect the other.
                s.mobs = new ArrayList<>(prev.mobs);
                s.minDelay = prev.minDelay;
                s.maxDelay = prev.maxDelay;
                s.count = prev.count;
                s.maxNearby = prev.maxNearby;
                s.playerRange = prev.playerRange;
                s.spawnRange = prev.spawnRange;
            }
        }

        // The old type rules replace this set's rules entirely, so any rules already present here
        // are discarded.
        entityTypes = new LinkedHashMap<>(old.entityTypes);
        Map<String, List<EntityMark>> oldEntities = new HashMap<>();
        for (EntityMark e : old.entities) {
            if (e.keep != null || e.data != null) {
                // Don't index marks that carry no information.
                oldEntities.computeIfAbsent(e.type, t -> new ArrayList<>()).add(e);
            }
        }
        for (EntityMark e : entities) {
            for (EntityMark prev : oldEntities.getOrDefault(e.type, List.of())) {
                // Squared distance avoids a square root; d2 < 1.0 means strictly less than one
                // block apart, so an offset of (0.6, 0, 0.6) gives 0.72 and matches.
                double d2 = (prev.x - e.x) * (prev.x - e.x)
                    + (prev.y - e.y) * (prev.y - e.y)
                    + (prev.z - e.z) * (prev.z - e.z);
                // Matches within one block.
                if (d2 < 1.0) {
                    // Both fields are replaced, so an old mark with data but a null keep leaves
                    // keep null here; the first matching old mark wins, and one old mark may match
                    // several new ones.
                    e.keep = prev.keep;
                    e.data = prev.data;
                    break;
                }
            }
        }
    }

    /**
     * Position key with value equality, so HashMap lookups match records by their coordinates.
     */
    private record Cell(int x, int y, int z) {
    }

    public Markers copy() {
        // Deep copy through a JSON round trip, so it also applies fromJson's normalisation, such
        // as dropping oversized entity data and blank mob ids.
        return fromJson(toJson());
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        JsonArray cs = new JsonArray();
        containers.forEach(c -> cs.add(c.toJson()));
        o.add("containers", cs);
        JsonArray ss = new JsonArray();
        spawners.forEach(s -> ss.add(s.toJson()));
        o.add("spawners", ss);
        JsonObject t = new JsonObject();
        // Type rules are written as a JSON object mapping each type id to a boolean, in map
        // insertion order.
        entityTypes.forEach(t::addProperty);
        o.add("entity_types", t);
        JsonArray es = new JsonArray();
        entities.forEach(e -> es.add(e.toJson()));
        o.add("entities", es);
        return o;
    }

    public static Markers fromJson(JsonObject o) {
        Markers m = new Markers();
        // Each section is optional; a missing one leaves the default empty list or map.
        if (o.has("containers")) {
            for (JsonElement e : o.getAsJsonArray("containers")) {
                m.containers.add(Container.fromJson(e.getAsJsonObject()));
            }
        }
        if (o.has("spawners")) {
            for (JsonElement e : o.getAsJsonArray("spawners")) {
                m.spawners.add(Spawner.fromJson(e.getAsJsonObject()));
            }
        }
        if (o.has("entity_types")) {
            for (var en : o.getAsJsonObject("entity_types").entrySet()) {
                // Each rule value must be a JSON boolean.
                m.entityTypes.put(en.getKey(), en.getValue().getAsBoolean());
            }
        }
        if (o.has("entities")) {
            for (JsonElement e : o.getAsJsonArray("entities")) {
                m.entities.add(EntityMark.fromJson(e.getAsJsonObject()));
            }
        }
        return m;
    }
}
