/*
 * Converts a single-pool chest reward list to and from loot-table JSON, validating in both
 * directions. The compact constructors enforce every item-id and numeric limit, so toTable only
 * ever serializes valid data. fromTable checks only the JSON shape: allowed keys, exactly one pool
 * and at most one set_count function. It then passes the numbers to those constructors for range
 * checks. The two private range helpers mirror each other, so toTable output reads back through
 * fromTable to equal values.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record WeightedLoot(int minRolls, int maxRolls, List<Entry> entries) {
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_ROLLS = 64;
    public static final int MAX_COUNT = 99;
    public static final int MAX_WEIGHT = 1_000_000;

    public record Entry(String item, int weight, int minCount, int maxCount) {
        public Entry {
            // Ids must be lowercase namespace:path with optional slash-separated path segments, at
            // most 193 characters, without ".." and not minecraft:air. Weight runs from 1 to
            // MAX_WEIGHT, and counts need 1 <= minCount <= maxCount <= MAX_COUNT.
            check(item != null && item.length() <= 193
                    && item.matches("[a-z0-9_.-]+:[a-z0-9_.-]+(/[a-z0-9_.-]+)*")
                    && !item.contains("..")
                    && !item.equals("minecraft:air")
                    && weight >= 1 && weight <= MAX_WEIGHT
                    && minCount >= 1 && minCount <= maxCount && maxCount <= MAX_COUNT);
        }
    }

    public WeightedLoot {
        // minRolls may be zero, which gives a pool that can roll nothing.
        check(minRolls >= 0 && minRolls <= maxRolls && maxRolls <= MAX_ROLLS);
        check(entries != null && entries.size() <= MAX_ENTRIES);
        // List.copyOf makes an immutable copy, so later changes to the caller's list don't reach
        // this record. A null element throws NullPointerException here rather than
        // IllegalArgumentException.
        entries = List.copyOf(entries);
    }

    public JsonObject toTable() {
        JsonArray rows = new JsonArray();
        for (Entry entry : entries) {
            JsonObject row = new JsonObject();
            row.addProperty("type", "minecraft:item");
            row.addProperty("name", entry.item);
            row.addProperty("weight", entry.weight);
            // A count of exactly 1..1 omits set_count entirely; fromTable restores 1..1 when
            // functions is absent.
            if (entry.minCount != 1 || entry.maxCount != 1) {
                JsonObject function = new JsonObject();
                function.addProperty("function", "minecraft:set_count");
                function.addProperty("add", false);
                function.add("count", range(entry.minCount, entry.maxCount));
                JsonArray functions = new JsonArray();
                functions.add(function);
                row.add("functions", functions);
            }
            rows.add(row);
        }
        JsonObject pool = new JsonObject();
        // Fixed rolls become a bare integer: 2..2 writes 2, while 1..3 writes a uniform object
        // with min 1 and max 3.
        pool.add("rolls", range(minRolls, maxRolls));
        pool.add("entries", rows);
        JsonArray pools = new JsonArray();
        pools.add(pool);
        JsonObject table = new JsonObject();
        table.addProperty("type", "minecraft:chest");
        table.add("pools", pools);
        return table;
    }

    public static WeightedLoot fromTable(JsonObject table) {
        // keys only rejects unknown keys; required keys are enforced afterwards because string,
        // single and range fail on a null lookup.
        keys(table, "type", "pools");
        check("minecraft:chest".equals(string(table, "type")));
        JsonObject pool = single(table.get("pools"));
        keys(pool, "rolls", "entries");
        int[] rolls = range(pool.get("rolls"));
        JsonElement rows = pool.get("entries");
        check(rows != null && rows.isJsonArray() && rows.getAsJsonArray().size() <= MAX_ENTRIES);
        List<Entry> result = new ArrayList<>();
        for (JsonElement raw : rows.getAsJsonArray()) {
            check(raw.isJsonObject());
            JsonObject row = raw.getAsJsonObject();
            keys(row, "type", "name", "weight", "functions");
            check("minecraft:item".equals(string(row, "type")));
            // A missing weight defaults to 1, the smallest weight Entry accepts.
            int weight = row.has("weight") ? integer(row.get("weight")) : 1;
            int[] count = {1, 1};
            if (row.has("functions")) {
                JsonObject function = single(row.get("functions"));
                keys(function, "function", "count", "add");
                check("minecraft:set_count".equals(string(function, "function")));
                if (function.has("add")) {
                    JsonElement add = function.get("add");
                    // When present, add must be the boolean false, the same value toTable writes.
                    check(add.isJsonPrimitive() && add.getAsJsonPrimitive().isBoolean() && !add.getAsBoolean());
                }
                count = range(function.get("count"));
            }
            // Ranges and ids are validated here and in the WeightedLoot constructor. So a count of
            // 0, or rolls above 64, fail with the same IllegalArgumentException as a shape error.
            result.add(new Entry(string(row, "name"), weight, count[0], count[1]));
        }
        return new WeightedLoot(rolls[0], rolls[1], result);
    }

    private static JsonElement range(int min, int max) {
        if (min == max) return new JsonPrimitive(min);
        JsonObject range = new JsonObject();
        range.addProperty("type", "minecraft:uniform");
        range.addProperty("min", min);
        range.addProperty("max", max);
        return range;
    }

    /**
     * Accepts a bare whole number, read as an equal min and max, or a uniform object. min > max is
     * not checked here but is rejected later by the constructors.
     */
    private static int[] range(JsonElement raw) {
        check(raw != null);
        if (!raw.isJsonObject()) {
            int exact = integer(raw);
            return new int[] {exact, exact};
        }
        JsonObject range = raw.getAsJsonObject();
        keys(range, "type", "min", "max");
        check("minecraft:uniform".equals(string(range, "type")));
        return new int[] {integer(range.get("min")), integer(range.get("max"))};
    }

    private static JsonObject single(JsonElement raw) {
        check(raw != null && raw.isJsonArray() && raw.getAsJsonArray().size() == 1 && raw.getAsJsonArray().get(0).isJsonObject());
        return raw.getAsJsonArray().get(0).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement raw = object.get(key);
        check(raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString());
        return raw.getAsString();
    }

    private static int integer(JsonElement raw) {
        check(raw != null && raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isNumber());
        try {
            // Going through BigDecimal lets 3.0 read as 3. Both 2.5 and values outside int range
            // throw and are rewrapped, so callers see only IllegalArgumentException.
            return raw.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new IllegalArgumentException("Expected a whole number", exception);
        }
    }

    private static void keys(JsonObject object, String... allowedKeys) {
        Set<String> allowed = Set.of(allowedKeys);
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) check(allowed.contains(entry.getKey()));
    }

    private static void check(boolean valid) {
        if (!valid) throw new IllegalArgumentException("Unsupported loot table or invalid reward range");
    }
}
