/*
 * Builds a new project scan in memory from captured blocks, block entities and entities, then
 * writes it to a fresh scan folder that goes live only on an explicit commit. Captured data is
 * spread over tiles keyed by tz * tilesX + tx and kept in key order, and each put updates the
 * project's counters and marker list as it goes. stage writes every tile and the scan metadata and
 * returns a Staged handle; committing it activates the scan, and closing it without a commit
 * removes the folder.
 */
package dev.dorbetro.realmcontrol.structure.project;

import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ImportedStructureDraft {
    private final StructureProject project;
    /**
     * Tiles are created on first use, so regions with nothing captured never get one.
     */
    private final Map<Integer, Tile> tiles = new TreeMap<>();
    private final Markers markers = new Markers();

    public ImportedStructureDraft(StructureProject project) {
        this.project = project;
    }

    /**
     * Air is skipped so its cells stay 0, the empty value. A palette index of 0 from the tile
     * means the state could not be added. The block counter rises only when an empty cell is
     * filled, so overwriting a block is not counted twice.
     */
    public void putBlock(int x, int y, int z, String state) {
        if (BlockStates.AIR.equals(state)) {
            return;
        }
        Tile tile = tileAt(x, y, z);
        int cell = cell(tile, x, y, z);
        int index = tile.index(state);
        if (index == 0) {
            throw new IllegalArgumentException("Captured tile has too many distinct block states");
        }
        if (tile.cells[cell] == 0) {
            project.blocks++;
        }
        tile.cells[cell] = (short) index;
    }

    /**
     * The block must be placed first; replacing data in a cell that already has it leaves the
     * block-entity count unchanged.
     */
    void putBlockEntity(int x, int y, int z, CompoundTag data) {
        Tile tile = tileAt(x, y, z);
        int cell = cell(tile, x, y, z);
        if (tile.cells[cell] == 0) {
            throw new IllegalArgumentException("Captured block entity has no block");
        }
        if (tile.blockEntities.put(cell, data) == null) {
            project.blockEntities++;
        }
    }

    public void putBlockEntity(int x, int y, int z, BlockEntity entity, CompoundTag data) {
        putBlockEntity(x, y, z, data);
        if (entity instanceof Container) {
            project.containers++;
        }
        ScanService.markBlockEntity(markers, entity, x, y, z, data);
    }

    public void putEntity(double x, double y, double z, CompoundTag data, String name) {
        // Written as a positive range check so NaN coordinates are rejected too
        if (!(x >= 0 && x < project.size[0] && y >= 0 && y < project.size[1]
                && z >= 0 && z < project.size[2])) {
            throw new IllegalArgumentException("Captured entity is outside the draft");
        }
        int bx = (int) x;
        int bz = (int) z;
        Tile tile = tileAt(bx, (int) y, bz);
        // x and z are stored relative to the tile origin and y absolute. With tileSize 16 and x =
        // 37.5, the origin is 37 / 16 * 16 = 32, so 5.5 is stored.
        tile.entities.add(new Tile.EntityData(x - bx / project.tileSize * (double) project.tileSize, y,
                z - bz / project.tileSize * (double) project.tileSize, data));
        project.entities++;
        // Every entity is counted and stored, but at most Markers.MAX_ENTITIES get a marker.
        if (markers.entities.size() < Markers.MAX_ENTITIES) {
            Markers.EntityMark mark = new Markers.EntityMark();
            mark.type = data.getStringOr("id", "");
            mark.x = x;
            mark.y = y;
            mark.z = z;
            mark.name = name;
            markers.entities.add(mark);
        }
    }

    private Tile tileAt(int x, int y, int z) {
        if (x < 0 || x >= project.size[0] || y < 0 || y >= project.size[1]
                || z < 0 || z >= project.size[2]) {
            throw new IllegalArgumentException("Captured block is outside the draft");
        }
        int size = project.tileSize;
        int tx = x / size;
        int tz = z / size;
        // Tiles at the far edge are clipped to the remaining size: with a width of 40 and tileSize
        // 16, tile 2 is 8 blocks wide. Every tile spans the full height.
        return tiles.computeIfAbsent(tz * project.tilesX() + tx, ignored -> new Tile(
                Math.min(size, project.size[0] - tx * size), project.size[1],
                Math.min(size, project.size[2] - tz * size)));
    }

    private int cell(Tile tile, int x, int y, int z) {
        return tile.cell(x % project.tileSize, y, z % project.tileSize);
    }

    public Staged stage(BooleanSupplier cancelled) throws IOException {
        return write(ProjectStore.newScan(project.id), cancelled);
    }

    Staged stage(Path folder, BooleanSupplier cancelled) throws IOException {
        return write(folder.resolve("@scans").resolve(UUID.randomUUID().toString()), cancelled);
    }

    private Staged write(Path scan, BooleanSupplier cancelled) throws IOException {
        Staged staged = new Staged(scan, project);
        boolean committed = false;
        try {
            int columns = project.tilesX();
            // Every tile id starts set and is cleared once its tile is written, so the bits left
            // set mark tiles with nothing captured.
            BitSet carved = new BitSet(columns * project.tilesZ());
            carved.set(0, columns * project.tilesZ());
            for (Map.Entry<Integer, Tile> entry : tiles.entrySet()) {
                // Cancellation is checked before each tile and once more before the metadata. Any
                // exit before committed is set closes the handle, which removes the partly written
                // folder.
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                int id = entry.getKey();
                entry.getValue().write(ProjectStore.tile(scan.resolve("tiles"), id % columns, id / columns));
                carved.clear(id);
            }
            if (cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
            ProjectStore.prepareScan(scan, new Cutouts(), markers, carved);
            committed = true;
            return staged;
        } finally {
            if (!committed) {
                staged.close();
            }
        }
    }

    public static final class Staged implements AutoCloseable {
        private final Path scan;
        private final StructureProject project;
        private boolean committed;
        private boolean closed;

        private Staged(Path scan, StructureProject project) {
            this.scan = scan;
            this.project = project;
        }

        /**
         * Returns false once closed. Activation is retried on each call until it succeeds; after
         * that, calls return true without activating again.
         */
        public synchronized boolean commit() throws IOException {
            if (closed) {
                return false;
            }
            if (!committed) {
                committed = ProjectStore.activateNewScan(scan, project);
            }
            return committed;
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (!committed) {
                ProjectStore.removeInBackground(scan);
            }
        }
    }
}
