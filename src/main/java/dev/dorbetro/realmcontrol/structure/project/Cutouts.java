/*
 * Records which blocks of a project are cut away, using an ordered list of boxes plus a map of
 * vertical spans per column, and answers that per block, per tile as a bit set, and through JSON.
 * Boxes apply in list order, so where they overlap a later box overrides earlier ones: a cutting
 * box cuts and an adding box restores. The column mask is combined afterwards and can only cut.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cutouts {
    public static final int MAX_BOXES = 256;

    public final List<Box> boxes = new ArrayList<>();
    /**
     * Keyed by column(x, z); each value is an inclusive {minY, maxY} pair, with min not above max
     * when loaded by fromJson.
     */
    public final Map<Long, int[]> mask = new HashMap<>();

    /**
     * Bounds are inclusive on every axis; add true means the box restores blocks instead of
     * cutting them.
     */
    public record Box(String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean add) {
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits, masking z so a negative z does not fill
     * the high half with ones. For example, x=1, z=-1 gives 0x00000001FFFFFFFF, and toJson
     * recovers both with a shift and an int cast.
     */
    public static long column(int x, int z) {
        return (((long) x) << 32) | (z & 0xffffffffL);
    }

    public boolean isEmpty() {
        return boxes.isEmpty() && mask.isEmpty();
    }

    /**
     * The last box containing the point decides, so the loop runs to the end instead of stopping
     * at the first hit; the mask is checked only when the boxes leave the point uncut.
     */
    public boolean isCut(int x, int y, int z) {
        boolean cut = false;
        for (Box box : boxes) {
            if (box.contains(x, y, z)) {
                cut = !box.add();
            }
        }
        if (!cut && !mask.isEmpty()) {
            int[] span = mask.get(column(x, z));
            cut = span != null && y >= span[0] && y <= span[1];
        }
        return cut;
    }

    /**
     * The bit index is ((z - originZ) * tx + (x - originX)) * ty + y, so each column takes ty
     * consecutive bits; box x and z are clipped to the tile and y to 0..ty-1. Example: with tx=4
     * and ty=10, a column at local x=1, z=2 with y 3..5 sets bits 93 to 95.
     */
    public BitSet tileMask(int originX, int originZ, int tx, int ty, int tz) {
        BitSet cut = new BitSet();
        for (Box box : boxes) {
            int y0 = Math.max(0, box.minY());
            int y1 = Math.min(ty - 1, box.maxY());
            if (y0 > y1) {
                continue;
            }
            int x0 = Math.max(originX, box.minX());
            int x1 = Math.min(originX + tx - 1, box.maxX());
            int z0 = Math.max(originZ, box.minZ());
            int z1 = Math.min(originZ + tz - 1, box.maxZ());
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    int cell = ((z - originZ) * tx + (x - originX)) * ty;
                    // Writing false for an adding box clears bits set by earlier boxes, which
                    // matches the last-box-wins rule of isCut.
                    cut.set(cell + y0, cell + y1 + 1, !box.add());
                }
            }
        }
        if (!mask.isEmpty()) {
            for (int z = 0; z < tz; z++) {
                for (int x = 0; x < tx; x++) {
                    int[] span = mask.get(column(originX + x, originZ + z));
                    if (span == null) continue;
                    int y0 = Math.max(0, span[0]);
                    int y1 = Math.min(ty - 1, span[1]);
                    if (y0 <= y1) {
                        int cell = (z * tx + x) * ty;
                        // Spans are set after all boxes, so an adding box cannot undo them.
                        cut.set(cell + y0, cell + y1 + 1);
                    }
                }
            }
        }
        return cut;
    }

    public int count() {
        // The whole mask counts as a single cutout.
        return boxes.size() + (mask.isEmpty() ? 0 : 1);
    }

    public Cutouts copy() {
        Cutouts out = new Cutouts();
        out.boxes.addAll(boxes);
        // Box records can be shared, but span arrays are mutable and are cloned so the copy's mask
        // is independent.
        mask.forEach((key, span) -> out.mask.put(key, span.clone()));
        return out;
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonArray boxJson = new JsonArray();
        for (Box box : boxes) {
            JsonObject item = new JsonObject();
            item.addProperty("name", box.name());
            item.add("min", ints(box.minX(), box.minY(), box.minZ()));
            item.add("max", ints(box.maxX(), box.maxY(), box.maxZ()));
            item.addProperty("add", box.add());
            boxJson.add(item);
        }
        root.add("boxes", boxJson);
        JsonArray maskJson = new JsonArray();
        // Sorting by packed key keeps the output order stable between saves; each entry becomes
        // [x, z, minY, maxY].
        mask.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    long key = entry.getKey();
                    maskJson.add(ints((int) (key >> 32), (int) key,
                            entry.getValue()[0], entry.getValue()[1]));
                });
        root.add("mask", maskJson);
        return root;
    }

    public static Cutouts fromJson(JsonObject root) {
        Cutouts out = new Cutouts();
        if (root.has("boxes")) {
            for (JsonElement element : root.getAsJsonArray("boxes")) {
                if (out.boxes.size() >= MAX_BOXES) {
                    break;
                }
                JsonObject item = element.getAsJsonObject();
                JsonArray min = item.getAsJsonArray("min");
                JsonArray max = item.getAsJsonArray("max");
                // Corners are normalised per axis, so a swapped min and max still give a valid
                // box. A missing name becomes empty, and a missing add flag means a cutting box.
                out.boxes.add(new Box(
                        item.has("name") ? item.get("name").getAsString() : "",
                        Math.min(min.get(0).getAsInt(), max.get(0).getAsInt()),
                        Math.min(min.get(1).getAsInt(), max.get(1).getAsInt()),
                        Math.min(min.get(2).getAsInt(), max.get(2).getAsInt()),
                        Math.max(min.get(0).getAsInt(), max.get(0).getAsInt()),
                        Math.max(min.get(1).getAsInt(), max.get(1).getAsInt()),
                        Math.max(min.get(2).getAsInt(), max.get(2).getAsInt()),
                        item.has("add") && item.get("add").getAsBoolean()));
            }
        }
        if (root.has("mask")) {
            for (JsonElement element : root.getAsJsonArray("mask")) {
                JsonArray item = element.getAsJsonArray();
                int y0 = item.get(2).getAsInt();
                int y1 = item.get(3).getAsInt();
                out.mask.put(column(item.get(0).getAsInt(), item.get(1).getAsInt()),
                        new int[]{Math.min(y0, y1), Math.max(y0, y1)});
            }
        }
        return out;
    }

    private static JsonArray ints(int... values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }
}
