/*
 * Holds one player's editor selection in one dimension: two optional corner markers forming the
 * region, a pending cutout corner, and finished inclusive cutout boxes. Box normalizes any two
 * corners into min/max form and measures sizes in long arithmetic clamped to int, so extreme
 * coordinates don't wrap. The problem checks turn a region into the translation key of the first
 * rule it breaks, or null when it is usable. The same state is serialized as a flagged binary
 * layout for the network and as JSON for the store, and both readers cap cutouts at MAX_CUTOUTS.
 */
package dev.dorbetro.realmcontrol.structure.selection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.network.NetworkBuffer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** An editor region plus inclusive cutout boxes, stored server-side per player and dimension. */
public final class Selection {
    /** Maximum horizontal size per axis. */
    public static final int MAX_FOOTPRINT = 4096;

    /** Maximum selection height. */
    private static final int MAX_HEIGHT = 4096;
    /** Selections must stay within ±30000000 on X/Z. */
    private static final int HORIZONTAL_LIMIT = 30_000_000;
    /** Maximum number of cutouts per selection. */
    public static final int MAX_CUTOUTS = 256;

    /** Inclusive min/max selection corners. */
    public record Box(BlockPos min, BlockPos max) {
        public static Box of(BlockPos one, BlockPos two) {
            // Corner order doesn't matter; each axis takes the smaller value as min and the larger
            // as max. For example, (5,0,-2) and (1,3,4) give min (1,0,-2) and max (5,3,4).
            return new Box(new BlockPos(Math.min(one.getX(), two.getX()), Math.min(one.getY(), two.getY()),
                    Math.min(one.getZ(), two.getZ())), new BlockPos(Math.max(one.getX(), two.getX()),
                    Math.max(one.getY(), two.getY()), Math.max(one.getZ(), two.getZ())));
        }

        public int sizeX() { return size(min.getX(), max.getX()); }
        public int sizeY() { return size(min.getY(), max.getY()); }
        public int sizeZ() { return size(min.getZ(), max.getZ()); }
        public long volume() {
            // Width times depth fits in a long even at int extremes. Only the multiplication by
            // height can overflow, so the guard saturates to Long.MAX_VALUE.
            long footprint = (long) sizeX() * sizeZ();
            int height = sizeY();
            return height > 0 && footprint > Long.MAX_VALUE / height ? Long.MAX_VALUE
                    : footprint * height;
        }
        private static int size(int min, int max) {
            // The size is max - min + 1 computed in long. For example, min Integer.MIN_VALUE and
            // max Integer.MAX_VALUE give 2^32, which clamps to Integer.MAX_VALUE, and an inverted
            // pair gives 0.
            return (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, (long) max - min + 1L));
        }

        public boolean contains(int x, int y, int z) {
            return x >= min.getX() && x <= max.getX()
                    && y >= min.getY() && y <= max.getY()
                    && z >= min.getZ() && z <= max.getZ();
        }

        /** Moves one face, keeping it at least one block deep. */
        public Box push(Direction face, int delta) {
            int x1 = min.getX(), y1 = min.getY(), z1 = min.getZ();
            int x2 = max.getX(), y2 = max.getY(), z2 = max.getZ();
            // A positive delta always grows the box, moving the max face up or the min face down.
            // The Math.max/min clamp stops a shrink at one block, e.g. x 0..5 pushed EAST by -10
            // ends at 0..0.
            switch (face) {
                case EAST -> x2 = Math.max(x1, x2 + delta);
                case WEST -> x1 = Math.min(x2, x1 - delta);
                case UP -> y2 = Math.max(y1, y2 + delta);
                case DOWN -> y1 = Math.min(y2, y1 - delta);
                case SOUTH -> z2 = Math.max(z1, z2 + delta);
                case NORTH -> z1 = Math.min(z2, z1 - delta);
                default -> { }
            }
            return new Box(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
        }
    }

    /** Selection corners; either may be unset while markers are being placed. */
    @Nullable public BlockPos a;
    @Nullable public BlockPos b;
    /** First cutout corner waiting for its opposite corner. */
    @Nullable public BlockPos cutA;
    /** Inclusive boxes cut out of the region. */
    public final List<Box> cutouts = new ArrayList<>();

    @Nullable
    public Box region() { return a != null && b != null ? Box.of(a, b) : null; }

    @Nullable
    public static String problem(@Nullable Box region) {
        if (region == null) return "msg.realmcontrol.structure.selection.incomplete";
        // Checks run in a fixed order, so a region that is both too wide and outside the world
        // reports too_wide.
        if (region.sizeX() > MAX_FOOTPRINT || region.sizeZ() > MAX_FOOTPRINT)
            return "msg.realmcontrol.structure.selection.too_wide";
        // Horizontal bounds are half-open: min may equal -30000000, but max must stay below
        // 30000000. Zero sizes can only come from a Box constructed directly with inverted
        // corners.
        if (region.sizeX() == 0 || region.sizeZ() == 0 || region.sizeY() == 0
                || region.sizeY() > MAX_HEIGHT
                || region.min().getX() < -HORIZONTAL_LIMIT || region.min().getZ() < -HORIZONTAL_LIMIT
                || region.max().getX() >= HORIZONTAL_LIMIT || region.max().getZ() >= HORIZONTAL_LIMIT) {
            return "msg.realmcontrol.structure.selection.out_of_bounds";
        }
        return null;
    }

    @Nullable
    public static String problem(@Nullable Box region, int minY, int maxYExclusive) {
        String shape = problem(region);
        if (shape != null) return shape;
        // A null result from problem(region) guarantees region is non-null here. The vertical
        // range is half-open, [minY, maxYExclusive).
        return region.min().getY() >= minY && region.max().getY() < maxYExclusive
                ? null : "msg.realmcontrol.structure.selection.out_of_bounds";
    }

    /** Creates an inclusive box from an origin and positive dimensions without overflow or sign errors. */
    @Nullable
    public static Box fromOrigin(int[] origin, int[] size) {
        // Expects three-element arrays in x, y, z order.
        if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0) return null;
        long maxX = (long) origin[0] + size[0] - 1, maxY = (long) origin[1] + size[1] - 1;
        long maxZ = (long) origin[2] + size[2] - 1;
        // For example, origin x Integer.MAX_VALUE with size 2 gives maxX one past the int limit,
        // so this returns null instead of wrapping to a negative corner.
        if (maxX > Integer.MAX_VALUE || maxY > Integer.MAX_VALUE || maxZ > Integer.MAX_VALUE) return null;
        return new Box(new BlockPos(origin[0], origin[1], origin[2]),
                new BlockPos((int) maxX, (int) maxY, (int) maxZ));
    }

    /**
     * The store uses this to leave selections with nothing set out of the saved file.
     */
    public boolean isEmpty() { return a == null && b == null && cutA == null && cutouts.isEmpty(); }

    public void write(NetworkBuffer buf) {
        writePos(buf, a);
        writePos(buf, b);
        writePos(buf, cutA);
        // Layout: three presence-flagged positions, a VarInt count, then min and max for each
        // cutout; read consumes them in exactly this order.
        buf.writeVarInt(cutouts.size());
        for (Box box : cutouts) {
            writePos(buf, box.min());
            writePos(buf, box.max());
        }
    }

    public static Selection read(NetworkBuffer buf) {
        Selection selection = new Selection();
        selection.a = readPos(buf);
        selection.b = readPos(buf);
        selection.cutA = readPos(buf);
        // The declared count is capped, so the loop runs at most MAX_CUTOUTS times.
        int count = Math.min(buf.readVarInt(), MAX_CUTOUTS);
        for (int i = 0; i < count; i++) {
            BlockPos min = readPos(buf);
            BlockPos max = readPos(buf);
            // Both corners are always read before the check, so the next box starts at the right
            // buffer position; a box missing a corner is dropped.
            if (min != null && max != null) selection.cutouts.add(Box.of(min, max));
        }
        return selection;
    }

    JsonObject toJson() {
        JsonObject object = new JsonObject();
        if (a != null) object.add("a", posJson(a));
        if (b != null) object.add("b", posJson(b));
        if (cutA != null) object.add("cut_a", posJson(cutA));
        JsonArray cuts = new JsonArray();
        for (Box box : cutouts) {
            JsonArray corners = new JsonArray();
            corners.add(posJson(box.min()));
            corners.add(posJson(box.max()));
            cuts.add(corners);
        }
        object.add("cutouts", cuts);
        return object;
    }

    static Selection fromJson(JsonObject object) {
        Selection selection = new Selection();
        selection.a = object.has("a") ? posOf(object.getAsJsonArray("a")) : null;
        selection.b = object.has("b") ? posOf(object.getAsJsonArray("b")) : null;
        selection.cutA = object.has("cut_a") ? posOf(object.getAsJsonArray("cut_a")) : null;
        if (object.has("cutouts")) {
            for (JsonElement value : object.getAsJsonArray("cutouts")) {
                JsonArray corners = value.getAsJsonArray();
                // Entries past MAX_CUTOUTS are skipped, not rejected, so an oversized file still
                // loads its first 256 cutouts.
                if (selection.cutouts.size() < MAX_CUTOUTS) {
                    selection.cutouts.add(Box.of(posOf(corners.get(0).getAsJsonArray()),
                            posOf(corners.get(1).getAsJsonArray())));
                }
            }
        }
        return selection;
    }

    public static JsonArray posJson(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.getX());
        array.add(pos.getY());
        array.add(pos.getZ());
        return array;
    }

    public static BlockPos posOf(JsonArray array) {
        // Reads indexes 0 to 2 only; a shorter array throws, and the store's load catches that as
        // a RuntimeException.
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    public static void writePos(NetworkBuffer buf, @Nullable BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.writeInt(pos.getX());
            buf.writeInt(pos.getY());
            buf.writeInt(pos.getZ());
        }
    }

    @Nullable
    public static BlockPos readPos(NetworkBuffer buf) {
        // Java evaluates constructor arguments left to right, so the ints are read in the x, y, z
        // order writePos wrote them.
        return buf.readBoolean() ? new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()) : null;
    }
}
