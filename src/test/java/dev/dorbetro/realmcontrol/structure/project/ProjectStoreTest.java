/*
 * Exercises the on-disk project model in a temporary game folder that each test sets as
 * kinetic.gameDir first. Most tests begin with scan(), which writes one 4x3x4 tile and its markers
 * into a fresh scan folder, activates it, then read it back through ProjectStore, Tile,
 * ProjectPreview or PlacedDrafts. Edits run in a draft opened with try-with-resources and are
 * checked after it closes, through the block revision and the rewritten tile.
 */
package dev.dorbetro.realmcontrol.structure.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project model on disk: store, tiles, edits, previews and placed drafts. */
class ProjectStoreTest {
    /**
     * Block entity of the chest cell, two bread in slot 0; also the expected value when the tile
     * is read back.
     */
    private static final String CHEST = "{id:\"minecraft:chest\",Items:[{Slot:0b,id:\"minecraft:bread\",count:2}]}";

    @TempDir
    Path game;

    /**
     * Points kinetic.gameDir at this test's own temporary folder before any store call.
     */
    @BeforeEach
    void gameFolder() {
        System.setProperty("kinetic.gameDir", game.toString());
    }

    /** Scans a 4x3x4 project: a stone floor, a chest at 1,1,1 and a pig, as ScanService stores it. */
    static StructureProject scan(String id) throws Exception {
        StructureProject project = new StructureProject();
        project.id = id;
        project.name = "Tower";
        project.origin = new int[] {100, 64, 200};
        project.size = new int[] {4, 3, 4};
        // 16 stone floor cells plus the chest; the pig is an entity and is not counted, matching
        // the preview's non-air count of 17.
        project.blocks = 17;
        Tile tile = new Tile(4, 3, 4);
        // Air already holds palette entry 0, as the palette check shows, so stone gets 1, the
        // chest 2, and every unset cell reads as air.
        int stone = tile.index("minecraft:stone");
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                tile.cells[tile.cell(x, 0, z)] = (short) stone;
            }
        }
        // cell flattens x, y, z to one index, used both into cells and as the block entity key.
        int chest = tile.cell(1, 1, 1);
        tile.cells[chest] = (short) tile.index("minecraft:chest[facing=north]");
        tile.blockEntities.put(chest, TagParser.parseCompoundFully(CHEST));
        tile.entities.add(new Tile.EntityData(2.5, 1, 2.5, TagParser.parseCompoundFully("{id:\"minecraft:pig\"}")));
        Path scan = ProjectStore.newScan(id);
        // The whole 4 x 4 footprint fits in tile 0, 0 of the scan's tiles folder.
        tile.write(ProjectStore.tile(scan.resolve("tiles"), 0, 0));
        Markers markers = new Markers();
        Markers.Container container = new Markers.Container();
        container.x = 1;
        container.y = 1;
        container.z = 1;
        // Container marker at the chest's cell; block holds the id without the facing state.
        container.block = "minecraft:chest";
        markers.containers.add(container);
        // Tiles, cutouts, markers and an empty BitSet make up the scan; activateNewScan then makes
        // it the project's data and must return true.
        ProjectStore.prepareScan(scan, new Cutouts(), markers, new BitSet());
        assertTrue(ProjectStore.activateNewScan(scan, project));
        return project;
    }

    @Test
    void savedProjectIsListedLoadedAndDeleted() throws Exception {
        scan("realmcontrol:tower");
        StructureProject loaded = ProjectStore.load("realmcontrol:tower");
        loaded.name = "Renamed";
        ProjectStore.save(loaded);

        List<StructureProject> listed = ProjectStore.list();
        assertEquals(1, listed.size());
        StructureProject back = ProjectStore.load("realmcontrol:tower");
        assertEquals("Renamed", back.name);
        assertEquals(List.of(4, 3, 4), List.of(back.size[0], back.size[1], back.size[2]));
        assertEquals(17, back.blocks);
        assertEquals("minecraft:chest", ProjectStore.markers("realmcontrol:tower").container(1, 1, 1).block);

        ProjectStore.delete("realmcontrol:tower");
        assertFalse(ProjectStore.exists("realmcontrol:tower"));
        assertTrue(ProjectStore.list().isEmpty());
    }

    @Test
    void staleSaveIsRefused() throws Exception {
        StructureProject stale = scan("realmcontrol:tower");
        // This edit raises the stored revision, so stale, still at the revision scan returned,
        // must be refused with an IOException.
        try (var draft = ProjectStore.openDraft("realmcontrol:tower")) {
            ProjectStore.replaceBlock(draft, new BlockPos(0, 0, 0), "minecraft:stone", "minecraft:dirt");
        }
        assertThrowsIo(() -> ProjectStore.save(stale));
    }

    @Test
    void tileKeepsPaletteBlocksBlockEntitiesAndEntities() throws Exception {
        scan("realmcontrol:tower");
        Tile tile = ProjectStore.readTile("realmcontrol:tower", 0, 0);
        assertEquals(List.of("minecraft:air", "minecraft:stone", "minecraft:chest[facing=north]"), tile.palette);
        assertEquals("minecraft:stone", tile.state(3, 0, 3));
        assertEquals("minecraft:air", tile.state(3, 2, 3));
        assertEquals(TagParser.parseCompoundFully(CHEST), tile.blockEntities.get(tile.cell(1, 1, 1)));
        assertEquals(new Tile.EntityData(2.5, 1, 2.5, TagParser.parseCompoundFully("{id:\"minecraft:pig\"}")),
                tile.entities.getFirst());
    }

    @Test
    void corruptTileIsRefused() throws Exception {
        Path file = game.resolve("bad.bin");
        new Tile(2, 2, 2).write(file);
        byte[] bytes = Files.readAllBytes(file);
        // Cutting off the last 12 bytes must make read throw an IOException instead of returning a
        // partial tile.
        Files.write(file, java.util.Arrays.copyOf(bytes, bytes.length - 12));
        assertThrowsIo(() -> Tile.read(file));
    }

    @Test
    void blockEditsChangeTheDraftAndRaiseItsRevision() throws Exception {
        scan("realmcontrol:tower");
        try (var draft = ProjectStore.openDraft("realmcontrol:tower")) {
            // Each status in turn: CONFLICT when the expected state, dirt, differs from the cell's
            // stone; PROTECTED on the chest's block entity cell; OUTSIDE at x 4, past the last
            // index 3; and SAVED when the expected state matches.
            assertEquals(ProjectStore.BlockEditStatus.CONFLICT,
                    ProjectStore.replaceBlock(draft, new BlockPos(0, 0, 0), "minecraft:dirt", "minecraft:glass"));
            assertEquals(ProjectStore.BlockEditStatus.PROTECTED,
                    ProjectStore.replaceBlock(draft, new BlockPos(1, 1, 1), "minecraft:chest[facing=north]", "minecraft:glass"));
            assertEquals(ProjectStore.BlockEditStatus.OUTSIDE,
                    ProjectStore.replaceBlock(draft, new BlockPos(4, 0, 0), "minecraft:stone", "minecraft:glass"));
            assertEquals(ProjectStore.BlockEditStatus.SAVED,
                    ProjectStore.replaceBlock(draft, new BlockPos(0, 0, 0), "minecraft:stone", "minecraft:glass"));
        }
        // Only the SAVED edit counts: four calls leave the revision at 1.
        assertEquals(1, ProjectStore.load("realmcontrol:tower").blockRevision);
        assertEquals("minecraft:glass", ProjectStore.readTile("realmcontrol:tower", 0, 0).state(0, 0, 0));

        // expected holds the chest's current items and replacement puts five diamonds in slot 3.
        CompoundTag expected = InventoryEdits.fixedItems(TagParser.parseCompoundFully(CHEST));
        CompoundTag replacement = InventoryEdits.parse("{Items:[{Slot:3b,id:\"minecraft:diamond\",count:5}]}");
        try (var draft = ProjectStore.openDraft("realmcontrol:tower")) {
            assertEquals(ProjectStore.BlockEditStatus.SAVED,
                    ProjectStore.replaceInventory(draft, new BlockPos(1, 1, 1), expected, replacement));
        }
        assertEquals(2, ProjectStore.load("realmcontrol:tower").blockRevision);
        Tile tile = ProjectStore.readTile("realmcontrol:tower", 0, 0);
        assertEquals(replacement.get("Items"), tile.blockEntities.get(tile.cell(1, 1, 1)).get("Items"));
        try (var draft = ProjectStore.openDraft("realmcontrol:tower")) {
            // expected still names the bread that the last edit replaced, so this edit is a
            // CONFLICT.
            assertEquals(ProjectStore.BlockEditStatus.CONFLICT,
                    ProjectStore.replaceInventory(draft, new BlockPos(1, 1, 1), expected,
                            InventoryEdits.parse("{Items:[]}")));
        }
    }

    @Test
    void inventoryEditsRefuseOtherKeysDuplicateSlotsAndSlotsPastTheContainer() throws Exception {
        // parse returns null for a key besides Items, a repeated slot, slots -1 and 255, an item
        // id that is not valid, and cut-off text.
        assertNull(InventoryEdits.parse("{Items:[],CustomName:\"x\"}"));
        assertNull(InventoryEdits.parse("{Items:[{Slot:1b,id:\"minecraft:stick\"},{Slot:1b,id:\"minecraft:dirt\"}]}"));
        assertNull(InventoryEdits.parse("{Items:[{Slot:-1b,id:\"minecraft:stick\"},{Slot:255,id:\"minecraft:dirt\"}]}"));
        assertNull(InventoryEdits.parse("{Items:[{Slot:1b,id:\"Not An Id\"}]}"));
        assertNull(InventoryEdits.parse("{Items:[{Slot:1b"));
        CompoundTag chest = TagParser.parseCompoundFully(CHEST);
        // A chest takes slots 0 to 26, so slot 27 does not fit and 26 does.
        assertFalse(InventoryEdits.fits(InventoryEdits.parse("{Items:[{Slot:27b,id:\"minecraft:stick\"}]}"), chest));
        assertTrue(InventoryEdits.fits(InventoryEdits.parse("{Items:[{Slot:26b,id:\"minecraft:stick\"}]}"), chest));
        CompoundTag looted = chest.copy();
        looted.putString("LootTable", "minecraft:chests/simple_dungeon");
        // A chest that rolls a loot table has no fixed items to compare, so fixedItems gives null.
        assertNull(InventoryEdits.fixedItems(looted));
    }

    @Test
    void previewReadsTheProjectsBlocksAtFullScale() throws Exception {
        scan("realmcontrol:tower");
        // Read with a progress callback that does nothing and a supplier that always returns
        // false.
        ProjectPreview.Result result = ProjectPreview.read("realmcontrol:tower", progress -> { }, () -> false);
        var snapshot = result.snapshot();
        assertEquals(1, snapshot.scale());
        assertEquals(List.of(4, 3, 4), List.of(snapshot.sizeX(), snapshot.sizeY(), snapshot.sizeZ()));
        assertTrue(snapshot.state(2, 0, 3).is(Blocks.STONE));
        assertEquals("minecraft:chest[facing=north]", snapshot.paletteName(snapshot.index(1, 1, 1)));
        assertNotNull(snapshot.blockEntity(1, 1, 1));
        assertEquals(1, snapshot.entities().size());
        assertEquals(17, snapshot.nonAirCount());

        // read takes the window id without PREFIX and gives a window 3 wide whose 0, 0, 0 is
        // stone, while position 9, 0, 0, past the 4-wide project, reads as null.
        String windowId = ProjectPreview.windowId("realmcontrol:tower", new BlockPos(1, 0, 1));
        var window = ProjectPreview.read(windowId.substring(ProjectPreview.PREFIX.length()), progress -> { }, () -> false);
        assertEquals(3, window.sizeX());
        assertTrue(window.snapshot().state(0, 0, 0).is(Blocks.STONE));
        assertNull(ProjectPreview.read("realmcontrol:tower@9,0,0", progress -> { }, () -> false));
    }

    @Test
    void previewCountsUnknownBlocksAsMissing() throws Exception {
        scan("realmcontrol:tower");
        try (var draft = ProjectStore.openDraft("realmcontrol:tower")) {
            // othermod:marble names no registered block, so the preview counts it as missing and
            // the project records the same count.
            ProjectStore.replaceBlock(draft, new BlockPos(3, 0, 3), "minecraft:stone", "othermod:marble");
        }
        var result = ProjectPreview.read("realmcontrol:tower", progress -> { }, () -> false);
        assertEquals(java.util.Map.of("othermod:marble", 1L), result.missing());
        assertTrue(result.snapshot().isMissing(result.snapshot().index(3, 0, 3)));
        assertEquals(java.util.Map.of("othermod:marble", 1L), ProjectStore.load("realmcontrol:tower").missing);
    }

    @Test
    void placedDraftIsRecordedAndFound() throws Exception {
        StructureProject project = scan("realmcontrol:tower");
        // A test server with seed 42; drafts are recorded per level.
        ServerLevel level = new MinecraftServer(game.resolve("world"), 42L).overworld();
        // Recorded at 10, 70, 10 with size 4 x 3 x 4, the draft covers x and z from 10 to 13 and y
        // from 70 to 72: 13, 72, 13 is its far corner, 14 is one past on x, and the same spot in
        // the Nether finds nothing.
        PlacedDrafts.record(level, project, new BlockPos(10, 70, 10));
        assertEquals(new PlacedDrafts.Instance("realmcontrol:tower", new BlockPos(10, 70, 10)),
                PlacedDrafts.at(level, new BlockPos(13, 72, 13)));
        assertNull(PlacedDrafts.at(level, new BlockPos(14, 70, 10)));
        assertNull(PlacedDrafts.at(level.getServer().getLevel(net.minecraft.world.level.Level.NETHER),
                new BlockPos(10, 70, 10)));
    }

    private static void assertThrowsIo(org.junit.jupiter.api.function.Executable call) {
        org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, call);
    }
}
