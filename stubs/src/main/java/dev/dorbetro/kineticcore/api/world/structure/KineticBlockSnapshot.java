// Stand-in for the platform's block snapshot: the members this project calls, as a real data structure.
package dev.dorbetro.kineticcore.api.world.structure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A box of blocks at a scale: a palette (index 0 empty; an entry is missing when the block is
 * unknown here), the palette index of each cell laid out x fastest, then z, then y, the block
 * entities by cell, and the entities with positions in cells.
 */
public final class KineticBlockSnapshot {
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int scale;
    private final int[] cells;
    private final List<String> names;
    private final List<BlockState> states;
    private final Map<Integer, CompoundTag> blockEntities;
    private final List<EntityEntry> entities;
    private final int containers;

    private KineticBlockSnapshot(Builder builder) {
        this.sizeX = builder.sizeX;
        this.sizeY = builder.sizeY;
        this.sizeZ = builder.sizeZ;
        this.scale = builder.scale;
        this.cells = builder.cells;
        this.names = List.copyOf(builder.names);
        this.states = Collections.unmodifiableList(new ArrayList<>(builder.states));
        this.blockEntities = Collections.unmodifiableMap(new LinkedHashMap<>(builder.blockEntities));
        this.entities = List.copyOf(builder.entities);
        this.containers = builder.containers;
    }

    /** An entity at a position in cells, with its saved data. */
    public record EntityEntry(double x, double y, double z, CompoundTag tag) {
    }

    /** A builder of a snapshot of the given size in cells. */
    public static Builder builder(int sizeX, int sizeY, int sizeZ) {
        return new Builder(sizeX, sizeY, sizeZ);
    }

    /** The smallest factor that keeps the scaled-down box within budget cells. */
    public static int factorFor(int sizeX, int sizeY, int sizeZ, long budget) {
        int factor = 1;
        while (cellsAt(sizeX, factor) * cellsAt(sizeY, factor) * cellsAt(sizeZ, factor) > budget) {
            factor++;
        }
        return factor;
    }

    private static long cellsAt(int size, int factor) {
        return (size + factor - 1L) / factor;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    /** How many blocks one cell stands for along each axis. */
    public int scale() {
        return scale;
    }

    /** The number of cells. */
    public long volume() {
        return (long) sizeX * sizeY * sizeZ;
    }

    /** The palette index of a cell; 0 for an empty cell or one outside the box. */
    public int index(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) {
            return 0;
        }
        return cells[x + sizeX * (z + sizeZ * y)];
    }

    /** The state of a cell; air for an empty cell, null for a missing block. */
    @Nullable
    public BlockState state(int x, int y, int z) {
        return paletteState(index(x, y, z));
    }

    /** The state of a palette entry; null for a missing block. */
    @Nullable
    public BlockState paletteState(int index) {
        return states.get(index);
    }

    /** The state text of a palette entry. */
    public String paletteName(int index) {
        return names.get(index);
    }

    /** Whether a palette entry names a block this side does not have. */
    public boolean isMissing(int index) {
        return index != 0 && states.get(index) == null;
    }

    /** The number of palette entries, the empty one included. */
    public int paletteSize() {
        return names.size();
    }

    /** The number of cells holding a block other than air. */
    public int nonAirCount() {
        int count = 0;
        for (int cell : cells) {
            if (cell != 0 && (states.get(cell) == null || !states.get(cell).isAir())) {
                count++;
            }
        }
        return count;
    }

    /** The block entities by cell index. */
    public Map<Integer, CompoundTag> blockEntities() {
        return blockEntities;
    }

    /** The block entity of a cell, null when it has none. */
    @Nullable
    public CompoundTag blockEntity(int x, int y, int z) {
        return blockEntities.get(x + sizeX * (z + sizeZ * y));
    }

    /** The entities. */
    public List<EntityEntry> entities() {
        return entities;
    }

    /** The number of containers in the source. */
    public int containerCount() {
        return containers;
    }

    /**
     * A coarser snapshot: each cell of the result holds the topmost block of the factor-wide cube
     * it covers. Block entities are dropped; entities keep their place.
     */
    public KineticBlockSnapshot downsample(int factor) {
        Builder out = builder((int) cellsAt(sizeX, factor), (int) cellsAt(sizeY, factor),
                (int) cellsAt(sizeZ, factor)).scale(scale * factor);
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    int index = index(x, y, z);
                    if (index != 0) {
                        out.put(x / factor, y / factor, z / factor, names.get(index), states.get(index));
                    }
                }
            }
        }
        entities.forEach(e -> out.entity(e.x() / factor, e.y() / factor, e.z() / factor, e.tag()));
        return out.containers(containers).build();
    }

    /** The snapshot as gzip bytes that {@link #decode} reads back. */
    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeInt(sizeX);
            out.writeInt(sizeY);
            out.writeInt(sizeZ);
            out.writeInt(scale);
            out.writeInt(containers);
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF(names.get(i));
                out.writeBoolean(isMissing(i));
            }
            for (int cell : cells) {
                out.writeInt(cell);
            }
            out.writeInt(blockEntities.size());
            for (Map.Entry<Integer, CompoundTag> entry : blockEntities.entrySet()) {
                out.writeInt(entry.getKey());
                NbtIo.write(entry.getValue(), out);
            }
            out.writeInt(entities.size());
            for (EntityEntry entity : entities) {
                out.writeDouble(entity.x());
                out.writeDouble(entity.y());
                out.writeDouble(entity.z());
                NbtIo.write(entity.tag(), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads bytes written by {@link #encode}; blocks unknown on this side become missing. */
    public static KineticBlockSnapshot decode(byte[] data) {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            Builder builder = builder(in.readInt(), in.readInt(), in.readInt()).scale(in.readInt());
            builder.containers(in.readInt());
            int paletteSize = in.readInt();
            builder.names.clear();
            builder.states.clear();
            builder.indices.clear();
            for (int i = 0; i < paletteSize; i++) {
                String name = in.readUTF();
                boolean missing = in.readBoolean();
                builder.names.add(name);
                builder.states.add(i == 0 ? Blocks.AIR.defaultBlockState() : missing ? null : parse(name));
            }
            for (int i = 0; i < builder.cells.length; i++) {
                builder.cells[i] = in.readInt();
            }
            for (int i = in.readInt(); i > 0; i--) {
                builder.blockEntities.put(in.readInt(), NbtIo.read(in));
            }
            for (int i = in.readInt(); i > 0; i--) {
                builder.entities.add(new EntityEntry(in.readDouble(), in.readDouble(), in.readDouble(), NbtIo.read(in)));
            }
            return builder.build();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private static BlockState parse(String name) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, name, false).blockState();
        } catch (CommandSyntaxException | RuntimeException e) {
            return null;
        }
    }

    /** Collects cells, block entities and entities into a snapshot. */
    public static final class Builder {
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        private final int[] cells;
        private final List<String> names = new ArrayList<>();
        private final List<BlockState> states = new ArrayList<>();
        private final Map<String, Integer> indices = new HashMap<>();
        private final Map<Integer, CompoundTag> blockEntities = new LinkedHashMap<>();
        private final List<EntityEntry> entities = new ArrayList<>();
        private int scale = 1;
        private int containers;

        private Builder(int sizeX, int sizeY, int sizeZ) {
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.cells = new int[Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ)];
            names.add(BlockStateParser.serialize(Blocks.AIR.defaultBlockState()));
            states.add(Blocks.AIR.defaultBlockState());
        }

        /** Sets how many blocks a cell stands for. */
        public Builder scale(int value) {
            scale = value;
            return this;
        }

        /** Puts a block in a cell; cells outside the box are ignored. */
        public Builder set(int x, int y, int z, BlockState state) {
            return put(x, y, z, BlockStateParser.serialize(state), state);
        }

        /** Puts a block this side does not have in a cell, by its state text. */
        public Builder setMissing(int x, int y, int z, String name) {
            return put(x, y, z, name, null);
        }

        private Builder put(int x, int y, int z, String name, @Nullable BlockState state) {
            if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) {
                return this;
            }
            String key = (state == null ? "!" : "") + name;
            Integer index = indices.get(key);
            if (index == null) {
                index = names.size();
                names.add(name);
                states.add(state);
                indices.put(key, index);
            }
            cells[x + sizeX * (z + sizeZ * y)] = index;
            return this;
        }

        /** Gives a cell a block entity. */
        public Builder blockEntity(int x, int y, int z, CompoundTag data) {
            if (x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ) {
                blockEntities.put(x + sizeX * (z + sizeZ * y), data);
            }
            return this;
        }

        /** Adds an entity at a position in cells. */
        public Builder entity(double x, double y, double z, CompoundTag data) {
            entities.add(new EntityEntry(x, y, z, data));
            return this;
        }

        /** Sets the number of containers in the source. */
        public Builder containers(int count) {
            containers = count;
            return this;
        }

        /** The snapshot. */
        public KineticBlockSnapshot build() {
            return new KineticBlockSnapshot(this);
        }
    }
}
