/*
 * Stores one block-volume tile: each cell holds a short index into a palette of block-state
 * strings, with sparse block-entity NBT keyed by cell index and a list of entity records. The
 * index method grows the palette while cells are filled, and state resolves a cell back to its
 * string. write packs the indices into 64-bit words at the minimum bit width and writes everything
 * through gzip to a temporary file, then moves it into place. read parses the same layout and
 * checks sizes, widths, counts, indices and trailing bytes, throwing IOException on any mismatch.
 */
package dev.dorbetro.realmcontrol.structure.project;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * A block tile: a palette + bit-packed long array
 * ({@code bits = max(1, ceilLog2(palette))}, no cross-long indices, {@code per = 64/bits}),
 * the sparse block-entity NBTs, and the entities stored with it.
 *
 * <p>File format (gzip): int {@code 0x52435431} magic, int sizes, UTF palette,
 * packed block data, block entities ({@code int cell, CompoundTag}), entities
 * ({@code double x,y,z, CompoundTag}).</p>
 */
public final class Tile {
    private static final int MAGIC = 0x52435431;
    /** Largest palette a tile can hold. */
    public static final int MAX_PALETTE = 65535;

    /**
     * Tile sizes are bounded by validSize, so at most 64 × 4096 × 64 = 16,777,216 cells, which
     * fits in an int.
     */
    public final int sizeX, sizeY, sizeZ;
    /** {@code [y][z][x]} flattened: {@code x + sizeX*(z + sizeZ*y)}. */
    public final short[] cells;
    public final List<String> palette = new ArrayList<>();
    public final Map<Integer, CompoundTag> blockEntities = new HashMap<>();
    public final List<EntityData> entities = new ArrayList<>();
    private final Map<String, Integer> paletteIndex = new HashMap<>();

    /**
     * Palette slot 0 is air, so the zero-filled cells array starts out as all air.
     */
    public Tile(int sizeX, int sizeY, int sizeZ) {
        if (!validSize(sizeX, sizeY, sizeZ))
            throw new IllegalArgumentException("Invalid structure tile dimensions");
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new short[sizeX * sizeY * sizeZ];
        this.palette.add(BlockStates.AIR);
        this.paletteIndex.put(BlockStates.AIR, 0);
    }

    private static boolean validSize(int x, int y, int z) {
        return x > 0 && x <= 64
                && y > 0 && y <= 4096
                && z > 0 && z <= 64;
    }

    /**
     * For example, with sizeX and sizeZ of 16, the position (3, 2, 5) maps to 3 + 16 × (5 + 16 ×
     * 2) = 595. Coordinates are not checked, so values out of range can alias other cells or fail
     * when the array is indexed.
     */
    public int cell(int x, int y, int z) {
        return x + sizeX * (z + sizeZ * y);
    }

    /**
     * Returns the existing index for a known state, otherwise appends the state, so each string
     * appears once in a palette built this way.
     */
    public int index(String state) {
        Integer existing = paletteIndex.get(state);
        if (existing != null) return existing;
        if (palette.size() >= MAX_PALETTE) return 0; // a full palette falls back to air
        palette.add(state);
        paletteIndex.put(state, palette.size() - 1);
        return palette.size() - 1;
    }

    public String state(int x, int y, int z) {
        // The mask reads the short as unsigned, so indices stored from 32768 to 65534 wrap
        // negative in the array but still resolve correctly.
        return palette.get(cells[cell(x, y, z)] & 0xFFFF);
    }

    public void write(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // Writing to a sibling .tmp file and then moving it over the target means a failed write
        // leaves any earlier file in place.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(Files.newOutputStream(tmp), 0x10000)))) {
            out.writeInt(MAGIC);
            out.writeInt(sizeX);
            out.writeInt(sizeY);
            out.writeInt(sizeZ);
            out.writeInt(palette.size());
            for (String state : palette) out.writeUTF(state);

            // Width is the bit length of the largest index, at least 1: palette size 1 gives 1
            // bit, size 5 (largest index 4) gives 3 bits, and size 65535 gives 16.
            int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(1, palette.size() - 1)));
            // Values never cross a word: with 3 bits, 21 fit per long and the top bit stays zero,
            // so 4096 cells need (4096 + 20) / 21 = 196 longs.
            int per = 64 / bits;
            int longCount = (cells.length + per - 1) / per;
            out.writeByte(bits);
            out.writeInt(longCount);
            long mask = (1L << bits) - 1;
            for (int l = 0; l < longCount; l++) {
                long packed = 0;
                for (int i = 0; i < per && (l * per + i) < cells.length; i++)
                    packed |= ((long) (cells[l * per + i] & 0xFFFF) & mask) << (i * bits);
                out.writeLong(packed);
            }

            out.writeInt(blockEntities.size());
            for (var e : blockEntities.entrySet()) {
                out.writeInt(e.getKey());
                NbtIo.write(e.getValue(), out);
            }
            out.writeInt(entities.size());
            for (EntityData e : entities) {
                out.writeDouble(e.x);
                out.writeDouble(e.y);
                out.writeDouble(e.z);
                NbtIo.write(e.tag, out);
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    public static Tile read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(Files.newInputStream(file), 0x10000)))) {
            // The header fields are read in the order write emits them; any misread shifts the
            // whole stream.
            if (in.readInt() != MAGIC) throw new IOException("Not a structure tile: " + file);
            int sx = in.readInt(), sy = in.readInt(), sz = in.readInt();
            if (!validSize(sx, sy, sz)) throw new IOException("Bad tile size in " + file);
            Tile t = new Tile(sx, sy, sz);
            int palSize = in.readInt();
            if (palSize < 1 || palSize > MAX_PALETTE) throw new IOException("Bad palette in " + file);
            // The constructor seeded air at index 0, so the stored palette replaces it entirely.
            t.palette.clear();
            t.paletteIndex.clear();
            for (int i = 0; i < palSize; i++) {
                String state = in.readUTF();
                t.palette.add(state);
                // putIfAbsent maps a duplicated state string to its first index.
                t.paletteIndex.putIfAbsent(state, i);
            }
            int bits = in.readUnsignedByte();
            int requiredBits = Math.max(1, 32 - Integer.numberOfLeadingZeros(palSize - 1));
            // Rejecting widths below the needed minimum also rules out 0, which would divide by
            // zero on the next line; the 16-bit cap keeps values within the unsigned short range.
            if (bits < requiredBits || bits > 16) throw new IOException("Bad palette width in " + file);
            int per = 64 / bits;
            int longCount = in.readInt();
            // The word count must match the cell count exactly for this width, otherwise unpacking
            // would read too few cells or leave words unused.
            if (longCount != (t.cells.length + per - 1) / per)
                throw new IOException("Bad packed length in " + file);
            long mask = (1L << bits) - 1;
            for (int l = 0; l < longCount; l++) {
                long packed = in.readLong();
                for (int i = 0; i < per && (l * per + i) < t.cells.length; i++) {
                    int value = (int) ((packed >>> (i * bits)) & mask);
                    // A decoded index must be within the palette; extra bits allowed by a wider
                    // width could otherwise point past its end.
                    if (value >= palSize) throw new IOException("Bad palette index in " + file);
                    t.cells[l * per + i] = (short) value;
                }
            }
            int blockEntityCount = in.readInt();
            // A tile cannot hold more block entities than cells, which bounds this count; the
            // entity count below only has to be non-negative.
            if (blockEntityCount < 0 || blockEntityCount > t.cells.length) throw new IOException("Bad block entity count in " + file);
            for (int i = 0; i < blockEntityCount; i++) {
                int cell = in.readInt();
                if (cell < 0 || cell >= t.cells.length)
                    throw new IOException("Bad block entity position in " + file);
                t.blockEntities.put(cell, NbtIo.read(in));
            }
            int entityCount = in.readInt();
            if (entityCount < 0) throw new IOException("Bad entity count in " + file);
            for (int i = 0; i < entityCount; i++)
                t.entities.add(new EntityData(in.readDouble(), in.readDouble(), in.readDouble(), NbtIo.read(in)));
            // Any byte after the last entity record rejects the file, so a stream that only starts
            // with a valid tile is not accepted.
            if (in.read() != -1) throw new IOException("Unexpected data after tile records in " + file);
            return t;
        }
    }

    /**
     * Holds an entity's position as doubles next to its NBT, written in x, y, z, tag order.
     */
    public record EntityData(double x, double y, double z, CompoundTag tag) { }
}
