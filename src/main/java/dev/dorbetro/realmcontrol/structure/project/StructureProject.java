/*
 * Holds a structure project manifest as mutable public fields and converts it to and from a Gson
 * JSON tree, with nested objects for generation and save settings. toJson writes the fields,
 * leaving some out when they are empty or zero. fromJson starts from a default instance and
 * overwrites only the keys that are present, clamping or snapping bad values back into range.
 * Small static helpers do the lookups with defaults and the array conversion, and the nested
 * classes share them. The derived getters compute the tier, the tile counts and the split id parts
 * from size, tileSize and id, so they change whenever those fields are reassigned.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The project manifest: identity, source bounds, scan results (block/entity counts, missing entries),
 * grid geometry, ignored blocks, generation settings and last-save options.
 */
public final class StructureProject {

    /** Largest XZ footprint of the small and medium tiers. */
    public static final int SMALL_LIMIT = 64;
    public static final int MEDIUM_LIMIT = 256;

    /**
     * Stored in lowercase form by fromJson; the namespace() and path() getters split it at its
     * first colon.
     */
    public String id = "";
    public String name = "";
    public String createdVersion = "";
    public int dataVersion = 0;
    /** Origin structure id; empty when there is none. */
    public String sourceStructure = "";
    public String sourceWorld = "";
    public boolean originInCurrentWorld;
    public String projectionStamp = "";
    /** Variant of the source structure; -1 when unset. */
    public int sourceVariant = -1;

    public String dimension = "minecraft:overworld";
    /** World-space min corner of the source bounds. */
    public int[] origin = new int[]{0, 0, 0};
    /**
     * Extent along X, Y and Z; index 0 is X and index 2 is Z, which the tier and tile-count
     * getters use as the horizontal footprint.
     */
    public int[] size = new int[]{0, 0, 0};

    /**
     * fromJson clamps this to [16, 64], and Tile only accepts X and Z sizes up to 64.
     */
    public int tileSize = 64;
    /** Protected margin inside every boundary face. */
    public int embed = 0;
    /** Air policy: auto, keep or none. */
    public String air = "auto";

    /** Block ids to ignore. */
    public List<String> ignoreBlocks =
            new ArrayList<>(List.of("minecraft:structure_void", "minecraft:structure_block", "minecraft:jigsaw"));

    /** draft | published | modified. */
    public String status = "draft";

    // Scan results.
    public long blocks;
    public long blockEntities;
    public long containers;
    public long entities;
    public long entityChunksSkipped;
    /**
     * Insertion order is kept, so missing entries serialise in the order they were first recorded.
     */
    public Map<String, Long> missing = new LinkedHashMap<>();
    String scanGeneration = "";
    final Map<Integer, String> editedTiles = new LinkedHashMap<>();
    public int blockRevision;
    public long scannedAt;
    public long publishedAt;
    public String publishedRoot = "";

    /** Natural world generation settings. */
    public Generation generation = new Generation();
    /** Last-used save options. */
    public SaveOptions save = new SaveOptions();

    /** Last-used save configuration, stored in this manifest. */
    public static final class SaveOptions {
        public boolean blockEntities = true;
        public boolean loot = true;
        public boolean spawners = true;
        public boolean entities = true;
        public boolean persistent = true;
        public boolean cleanEntities = true;
        public boolean cutouts = true;
        /** Load destination: kineticcore, world or zip. */
        public String target = "kineticcore";
        public boolean replaceSource;
        public boolean bothFormats;

        /**
         * Key names here must match those read in fromJson; a renamed key would silently fall back
         * to its default on load.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("block_entities", blockEntities);
            o.addProperty("loot", loot);
            o.addProperty("spawners", spawners);
            o.addProperty("entities", entities);
            o.addProperty("persistent", persistent);
            o.addProperty("clean_entities", cleanEntities);
            o.addProperty("cutouts", cutouts);
            o.addProperty("target", target);
            o.addProperty("both_formats", bothFormats);
            o.addProperty("replace_source", replaceSource);
            return o;
        }

        /**
         * Each flag falls back to its field default when absent or not a boolean, so an empty
         * object gives the same result as new SaveOptions().
         */
        public static SaveOptions fromJson(JsonObject o) {
            SaveOptions s = new SaveOptions();
            s.blockEntities = flag(o, "block_entities", true);
            s.loot = flag(o, "loot", true);
            s.spawners = flag(o, "spawners", true);
            s.entities = flag(o, "entities", true);
            s.persistent = flag(o, "persistent", true);
            s.cleanEntities = flag(o, "clean_entities", true);
            s.cutouts = flag(o, "cutouts", true);
            // An unknown target snaps to the first allowed value, so "ftp" loads as the default
            // target.
            s.target = oneOf(stringOf(o, "target", s.target), "kineticcore", "world", "zip");
            // Unlike the other flags, these two default to false when the key is absent.
            s.replaceSource = flag(o, "replace_source", false);
            s.bothFormats = flag(o, "both_formats", false);
            return s;
        }
    }

    /** Natural world generation settings. */
    public static final class Generation {
        public boolean enabled = true;
        /** Dimension registry ids. */
        public List<String> dimensions = new ArrayList<>(List.of("minecraft:overworld"));
        /** Biome include and exclude lists. */
        public List<String> include = new ArrayList<>();
        public List<String> exclude = new ArrayList<>();
        /** Placement spacing and separation. */
        public int spacing = 32;
        public int separation = 12;
        /** Per-candidate acceptance probability in [0,1]. */
        public float frequency = 0.6f;
        public int salt;
        /** Height source: "surface" or "absolute". */
        public String height = "surface";
        public String exclusionSet = "";
        public int exclusionChunks = 5;
        public String foundation = "fill_clear";
        public String foundationBlock = "minecraft:stone";
        public boolean suppressOthers = true;

        /**
         * Writes every field, including offset, rotate, terrain and step declared further down, so
         * a round trip through fromJson keeps them.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", enabled);
            o.add("dimensions", strings(dimensions));
            o.add("include", strings(include));
            o.add("exclude", strings(exclude));
            o.addProperty("spacing", spacing);
            o.addProperty("separation", separation);
            o.addProperty("frequency", frequency);
            o.addProperty("salt", salt);
            o.addProperty("height", height);
            o.addProperty("offset", offset);
            o.addProperty("rotate", rotate);
            o.addProperty("terrain", terrain);
            o.addProperty("step", step);
            o.addProperty("exclusion_set", exclusionSet);
            o.addProperty("exclusion_chunks", exclusionChunks);
            o.addProperty("foundation", foundation);
            o.addProperty("foundation_block", foundationBlock);
            o.addProperty("suppress_others", suppressOthers);
            return o;
        }

        static Generation fromJson(JsonObject o) {
            Generation g = new Generation();
            g.enabled = flag(o, "enabled", true);
            // The list is replaced only when the key is present; otherwise the default list of the
            // new instance stays.
            if (o.has("dimensions")) g.dimensions = stringList(o.getAsJsonArray("dimensions"));
            if (o.has("include")) g.include = stringList(o.getAsJsonArray("include"));
            if (o.has("exclude")) g.exclude = stringList(o.getAsJsonArray("exclude"));
            // Spacing must be clamped before separation, because separation's upper bound comes
            // from it.
            g.spacing = clamp(intOf(o, "spacing", g.spacing), 1, 4096);
            // Keeps separation strictly below spacing: with spacing 10 and separation 12 this
            // stores 9, and spacing 1 forces separation 0.
            g.separation = clamp(intOf(o, "separation", g.separation), 0, g.spacing - 1);
            // Clamped into [0, 1], so 1.7 becomes 1.0 and -0.2 becomes 0.0.
            g.frequency = Math.max(0.0f, Math.min(1.0f, o.has("frequency") ? o.get("frequency").getAsFloat() : g.frequency));
            g.salt = intOf(o, "salt", g.salt);
            g.height = oneOf(stringOf(o, "height", g.height), "surface", "absolute");
            g.offset = clamp(intOf(o, "offset", g.offset), -4096, 4096);
            // An absent key gives true; only an explicit false turns rotation off.
            g.rotate = !o.has("rotate") || o.get("rotate").getAsBoolean();
            g.terrain = oneOf(stringOf(o, "terrain", g.terrain), "none", "bury", "beard_thin", "beard_box");
            // Step is not checked against a fixed list, so any string primitive is kept.
            g.step = stringOf(o, "step", g.step);
            g.exclusionSet = stringOf(o, "exclusion_set", "");
            // Clamped to [1, 16], so 0 is stored as 1 and 40 as 16.
            g.exclusionChunks = clamp(intOf(o, "exclusion_chunks", g.exclusionChunks), 1, 16);
            g.foundation = oneOf(stringOf(o, "foundation", g.foundation), "fill_clear", "fill", "none");
            g.foundationBlock = stringOf(o, "foundation_block", g.foundationBlock);
            g.suppressOthers = flag(o, "suppress_others", true);
            return g;
        }

        /** Terrain mode: none, bury, beard_thin or beard_box. */
        public String terrain = "none";

        /** Decoration step. */
        public String step = "surface_structures";
        /** Vertical offset, clamped to [-4096, 4096]. */
        public int offset = 0;
        public boolean rotate = true;
    }

    /** Larger XZ extent in chunks, rounded up. */
    public int megaSeparation() {
        return (Math.max(size[0], size[2]) + 15) / 16;
    }

    /**
     * Uses the larger horizontal side: 64 gives small, 65 to 256 give medium and 257 or more give
     * mega.
     */
    public String tier() {
        int span = Math.max(size[0], size[2]);
        return span <= SMALL_LIMIT ? "small" : span <= MEDIUM_LIMIT ? "medium" : "mega";
    }

    /**
     * An id without a colon, such as "house", yields "minecraft", and "foo:bar/baz" yields "foo".
     */
    public String namespace() {
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon);
    }

    /**
     * Everything after the first colon is returned, so "foo:bar/baz" gives "bar/baz"; with no
     * colon the whole id comes back.
     */
    public String path() {
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /**
     * Ceiling division, so an X of 130 with tileSize 64 gives 3 tiles and a size of 0 gives 0;
     * tileSize must be positive.
     */
    public int tilesX() {
        return (size[0] + tileSize - 1) / tileSize;
    }

    public int tilesZ() {
        return (size[2] + tileSize - 1) / tileSize;
    }

    /** Lowercase {@code namespace:path} validator (namespace [a-z0-9_.-]+, path [a-z0-9_./-]+). */
    public static boolean validId(String id) {
        if (id == null) return false;
        int colon = id.indexOf(':');
        // Rejects a missing colon, an empty namespace (":b") and an empty path ("a:").
        if (colon <= 0 || colon == id.length() - 1) return false;
        String ns = id.substring(0, colon);
        String path = id.substring(colon + 1);
        // Only the first colon splits, so any later colon lands in the path and fails its pattern.
        // The pattern forbids empty segments, and the extra checks reject "..", for example
        // "a:x/../y", and any "." segment, such as "a:./x".
        return ns.matches("[a-z0-9_.-]{1,64}") && !ns.equals(".") && !ns.equals("..")
                && path.matches("[a-z0-9_.-]+(/[a-z0-9_.-]+)*") && path.length() <= 128
                && !path.contains("..") && !List.of(path.split("/")).contains(".");
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("created_version", createdVersion);
        o.addProperty("data_version", dataVersion);

        // The source object carries the dimension and the min corner; fromJson reads both back
        // from under this key.
        JsonObject source = new JsonObject();
        source.addProperty("dimension", dimension);
        source.add("min", ints(origin));
        o.add("source", source);

        o.add("size", ints(size));
        o.addProperty("tile_size", tileSize);
        o.addProperty("embed", embed);
        o.addProperty("air", air);
        o.add("ignore_blocks", strings(ignoreBlocks));
        o.addProperty("status", status);

        JsonObject counts = new JsonObject();
        counts.addProperty("blocks", blocks);
        counts.addProperty("block_entities", blockEntities);
        counts.addProperty("containers", containers);
        counts.addProperty("entities", entities);
        counts.addProperty("entity_chunks_skipped", entityChunksSkipped);
        o.add("counts", counts);

        JsonObject miss = new JsonObject();
        missing.forEach(miss::addProperty);
        o.add("missing", miss);

        o.addProperty("scanned_at", scannedAt);
        // Left out when zero; fromJson reads an absent key as 0, so the value survives a round
        // trip.
        if (blockRevision != 0) o.addProperty("block_revision", blockRevision);
        o.addProperty("published_at", publishedAt);
        o.addProperty("published_root", publishedRoot);
        if (!sourceWorld.isEmpty()) o.addProperty("source_world", sourceWorld);
        // The variant is written only together with a non-empty source structure id.
        if (!sourceStructure.isEmpty()) {
            o.addProperty("source_structure", sourceStructure);
            o.addProperty("source_variant", sourceVariant);
        }
        o.add("generation", generation.toJson());
        o.add("save_options", save.toJson());
        return o;
    }

    public static StructureProject fromJson(JsonObject o) {
        StructureProject p = new StructureProject();
        // Lowercased with the ROOT locale, so the result does not depend on the default locale.
        p.id = stringOf(o, "id", "").toLowerCase(Locale.ROOT);
        // The default is the already-lowercased id, so a project without a name shows its id.
        p.name = stringOf(o, "name", p.id);
        p.createdVersion = stringOf(o, "created_version", "");
        p.dataVersion = intOf(o, "data_version", 0);
        if (o.has("source")) {
            JsonObject source = o.getAsJsonObject("source");
            p.dimension = stringOf(source, "dimension", p.dimension);
            // intArray always returns three ints: a short array pads with zeros, for example [5,
            // 6] becomes [5, 6, 0], and extra entries are ignored.
            if (source.has("min")) p.origin = intArray(source.getAsJsonArray("min"), 3);
        }
        if (o.has("size")) p.size = intArray(o.getAsJsonArray("size"), 3);
        // Clamped to [16, 64]: 128 loads as 64 and 8 as 16.
        p.tileSize = clamp(intOf(o, "tile_size", p.tileSize), 16, 64);
        p.embed = Math.max(0, intOf(o, "embed", 0));
        // An unknown air policy loads as "auto", the first allowed value; status below works the
        // same way and falls back to "draft".
        p.air = oneOf(stringOf(o, "air", p.air), "auto", "keep", "none");
        if (o.has("ignore_blocks")) p.ignoreBlocks = stringList(o.getAsJsonArray("ignore_blocks"));
        p.status = oneOf(stringOf(o, "status", p.status), "draft", "published", "modified");
        if (o.has("counts")) {
            JsonObject counts = o.getAsJsonObject("counts");
            // A missing or non-numeric count reads as 0 through longOf.
            p.blocks = longOf(counts, "blocks");
            p.blockEntities = longOf(counts, "block_entities");
            p.containers = longOf(counts, "containers");
            p.entities = longOf(counts, "entities");
            p.entityChunksSkipped = longOf(counts, "entity_chunks_skipped");
        }
        if (o.has("missing")) {
            for (var entry : o.getAsJsonObject("missing").entrySet())
                p.missing.put(entry.getKey(), entry.getValue().getAsLong());
        }
        p.scannedAt = o.has("scanned_at") ? o.get("scanned_at").getAsLong() : 0L;
        p.projectionStamp = stringOf(o, "projection_stamp", "");
        p.blockRevision = Math.max(0, intOf(o, "block_revision", 0));
        p.publishedAt = o.has("published_at") ? o.get("published_at").getAsLong() : 0L;
        String sourceStructure = stringOf(o, "source_structure", "");
        // A source structure id that fails validId is dropped to empty, which toJson then leaves
        // out.
        p.sourceStructure = validId(sourceStructure) ? sourceStructure : "";
        p.sourceVariant = intOf(o, "source_variant", -1);
        p.sourceWorld = stringOf(o, "source_world", "");
        p.originInCurrentWorld = flag(o, "origin_in_current_world", false);
        p.publishedRoot = stringOf(o, "published_root", "");
        if (o.has("generation")) p.generation = Generation.fromJson(o.getAsJsonObject("generation"));
        if (o.has("save_options")) p.save = SaveOptions.fromJson(o.getAsJsonObject("save_options"));
        return p;
    }

    /**
     * Returns the default when the key is absent or when getAsInt throws, for example on a string
     * that is not a number or on a nested object.
     */
    static int intOf(JsonObject o, String k, int d) {
        try { return o.has(k) ? o.get(k).getAsInt() : d; } catch (RuntimeException e) { return d; }
    }

    private static long longOf(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0L; } catch (RuntimeException e) { return 0L; }
    }

    static boolean flag(JsonObject o, String k, boolean d) {
        try { return o.has(k) ? o.get(k).getAsBoolean() : d; } catch (RuntimeException e) { return d; }
    }

    /**
     * Only JSON primitives are read, so an object or array under the key gives the default; a
     * number or boolean is returned as its text.
     */
    static String stringOf(JsonObject o, String k, String d) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }

    /**
     * Returns allowed[0] when nothing matches, including a null value, so at least one allowed
     * value must be passed and the first one acts as the default.
     */
    static String oneOf(String value, String... allowed) {
        for (String candidate : allowed) {
            if (candidate.equals(value)) return value;
        }
        return allowed[0];
    }

    /**
     * Assumes min is at most max; otherwise the result is always min.
     */
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static JsonArray strings(List<String> values) {
        JsonArray arr = new JsonArray();
        values.forEach(arr::add);
        return arr;
    }

    static List<String> stringList(JsonArray arr) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr) out.add(e.getAsString());
        return out;
    }

    static JsonArray ints(int[] values) {
        JsonArray arr = new JsonArray();
        for (int v : values) arr.add(v);
        return arr;
    }

    /**
     * Reads at most length elements, and the slots beyond the array's size stay 0.
     */
    static int[] intArray(JsonArray arr, int length) {
        int[] out = new int[length];
        for (int i = 0; i < length && i < arr.size(); i++) out[i] = arr.get(i).getAsInt();
        return out;
    }
}
