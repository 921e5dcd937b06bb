/*
 * Exercises publishing of scanned structure projects end to end, inside a game started in a
 * temporary folder with gamemaster permission. Each case builds a house with Jobs8World and scans
 * it into a project. It then publishes either by clicking through the editor and publish page or
 * by sending StructureEditorNetwork requests, and waits on the toasts the server sends before
 * reading what was written. The written data pack, zip or registry is checked entry by entry:
 * templates, template pools, structure, structure set and biome tag files. The NBT, JSON, palette
 * and entity helpers at the end turn those files into strings and lists for the assertions.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.realmcontrol.structure.client.gui.PublishPage;
import dev.dorbetro.realmcontrol.structure.client.gui.StructureEditorPage;
import dev.dorbetro.realmcontrol.structure.mega.MegaPlacement;
import dev.dorbetro.realmcontrol.structure.mega.MegaStructure;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket.Kind;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs8World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Publishing projects from the publish page: the files each tier and target writes, and the refusals. */
@ExtendWith(Woven.class)
class PublishTest {
    /**
     * Project id, which also becomes the published structure, template and pool id, as the
     * asserted paths under data/realmcontrol show.
     */
    private static final String HUT = "realmcontrol:hut";
    /**
     * Minimum corner of every house built here; scans span AT to AT offset by the size minus one,
     * so a 5 x 4 x 5 house ends at AT offset 4, 3, 4.
     */
    private static final BlockPos AT = new BlockPos(10, 64, 10);

    /**
     * Uses the publish page with a 5 x 4 x 5 project, which writes one template, a start pool, a
     * structure, a structure set and a biome tag.
     */
    @Test
    void publishPageSavesItsOptionsAndWritesTheSmallTemplate(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.openEditor(game);
            Game.click(Game.button("Publish"));
            assertInstanceOf(PublishPage.class, Game.page());
            // Toggles are picked by position, so reordering the publish page's toggles changes
            // which option this flips. The saved options afterwards read persistent as false,
            // while the next case, which touches no toggle, finds PersistenceRequired set on its
            // pig.
            Game.click(Game.all(KineticToggle.class).get(4));
            // Choosing "world" sends the files into the world's datapacks folder rather than
            // Publisher.packFolder().
            Jobs8World.pick(Game.all(KineticDropdown.class).getFirst(), "world");
            // The page returns to the editor at once and the publish goes on in the background, so
            // the progress row is read before the toast arrives.
            Game.click(Game.button("Publish"));
            assertInstanceOf(StructureEditorPage.class, Game.page());
            assertTrue(Jobs8World.watchRow(game, HUT).contains("Publishing… 5%"));
            Path root = dir.resolve("world/datapacks/realmcontrol");
            // Exactly one toast is expected, and it names the pack root.
            assertEquals(List.of("Published realmcontrol:hut in 1 biomes to this world's data packs: " + root),
                    game.toasts());
            // The options chosen on the page are stored on the project, so they are read back from
            // ProjectStore rather than from the page.
            JsonObject options = ProjectStore.load(HUT).save.toJson();
            assertEquals("world", options.get("target").getAsString());
            assertFalse(options.get("persistent").getAsBoolean());

            Path data = root.resolve("data/realmcontrol");
            CompoundTag template = Jobs8World.readNbt(data.resolve("structure/hut.nbt"));
            assertEquals("[5,4,5]", template.get("size").toString());
            // The server's structure manager already resolves the new template, with the same size
            // as the file.
            assertEquals(new Vec3i(5, 4, 5), game.host().server().getStructureManager().get(Identifier.parse(HUT))
                    .orElseThrow().getSize());
            // Palette order as written; block entries refer to it by index through "state".
            assertEquals(List.of("minecraft:stone", "minecraft:chest", "minecraft:spawner", "minecraft:air",
                    "minecraft:glass"), names(template));
            // With no loot table set, the chest keeps its scanned contents as block entity NBT.
            assertEquals("{Items:[{Slot:0b,count:3,id:\"minecraft:diamond\"}],id:\"minecraft:chest\"}",
                    Jobs8World.blockAt(template, 1, 1, 1).get("nbt").toString());
            // The far corner 4, 3, 4 holds state index 4, the fifth palette entry, which is glass.
            assertEquals(4, Jobs8World.blockAt(template, 4, 3, 4).getIntOr("state", -1));
            ListTag entities = template.getListOrEmpty("entities");
            assertEquals(List.of("minecraft:pig", "minecraft:cow"), entityIds(entities));
            CompoundTag pig = entities.getCompoundOrEmpty(0);
            // Entity positions are relative to the template origin, with x and z at block centres.
            assertEquals("[1.5d,1.0d,2.5d]", pig.get("pos").toString());
            // With persistence turned off and no leash option, neither tag is added to the saved
            // mob.
            assertFalse(pig.getCompoundOrEmpty("nbt").contains("PersistenceRequired"));
            assertFalse(pig.getCompoundOrEmpty("nbt").contains("Leash"));
            // The start pool has one element pointing at the hut template itself.
            assertEquals(HUT, Jobs8World.readJson(data.resolve("worldgen/template_pool/hut/start.json"))
                    .getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("element")
                    .get("location").getAsString());
            JsonObject structure = Jobs8World.readJson(data.resolve("worldgen/structure/hut.json"));
            assertEquals("realmcontrol:hut/start", structure.get("start_pool").getAsString());
            // The structure refers to its own biome tag, which lists the overworld tag as a
            // non-required entry.
            assertEquals("#realmcontrol:has_structure/hut", structure.get("biomes").getAsString());
            JsonObject placement = Jobs8World.readJson(data.resolve("worldgen/structure_set/hut.json"))
                    .getAsJsonObject("placement");
            // 32 is the spacing this project publishes with; the generation case later rewrites it
            // to 40.
            assertEquals(32, placement.get("spacing").getAsInt());
            assertEquals("[{\"id\":\"#minecraft:is_overworld\",\"required\":false}]", Jobs8World.readJson(
                    data.resolve("tags/worldgen/biome/has_structure/hut.json")).get("values").toString());
        }
    }

    /**
     * Publishes through a network request after changing markers, ignored blocks, cutouts and
     * entity types directly, then checks each change in the template.
     */
    @Test
    void templateCarriesLootTablesAndCustomSpawnersLeavesOutCutAndIgnoredCellsAndAppliesEntityOptions(
            @TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            StructureProject project = Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            // Creates a loot table for the chest at 1, 1, 1, the position where the template later
            // shows a LootTable reference in place of items.
            StructureEditorNetwork.createTable(HUT, "realmcontrol:hut_chest", LootTables.Kind.ITEMS, "",
                    new int[] {1, 1, 1});
            Markers markers = ProjectStore.markers(HUT);
            // Switching the first container to table mode makes the template carry only the table
            // id, with no Items list.
            markers.containers.getFirst().mode = "table";
            markers.containers.getFirst().table = "realmcontrol:hut_chest";
            Markers.Spawner spawner = markers.spawners.getFirst();
            // Custom mode replaces the scanned spawner setup: the template gets one skeleton entry
            // of weight 3, SpawnData set to that entity, and MinSpawnDelay 100.
            spawner.mode = "custom";
            spawner.mobs = List.of(new Markers.Mob("minecraft:skeleton", 3));
            spawner.minDelay = 100;
            // Mapping the cow type to false keeps cows out of the template, so only the pig
            // remains.
            markers.entityTypes.put("minecraft:cow", false);
            StructureEditorNetwork.saveMarkers(HUT, markers);
            // Ignored blocks are left out entirely, so glass is missing from the palette rather
            // than turned into air.
            project.ignoreBlocks.add("minecraft:glass");
            Cutouts cutouts = new Cutouts();
            // As the loop below checks, this box covers x 0, y 0 and z 0 to 4: those five cells
            // are absent while 1, 0, 0 beside them is kept.
            cutouts.boxes.add(new Cutouts.Box("#1", 0, 0, 0, 0, 0, 4, false));
            StructureEditorNetwork.save(project, cutouts);
            game.host().tick(2);
            StructureEditorNetwork.request(Kind.PUBLISH, HUT, "");
            // The first toast starting with "Published" marks the end of the background publish.
            game.until(() -> game.toasts().stream().anyMatch(t -> t.startsWith("Published")), 2000);

            // With no target chosen, the files go under Publisher.packFolder().
            Path data = Publisher.packFolder().resolve("data/realmcontrol");
            assertTrue(Files.isRegularFile(data.resolve("loot_table/hut_chest.json")));
            CompoundTag template = Jobs8World.readNbt(data.resolve("structure/hut.nbt"));
            assertEquals("{LootTable:\"realmcontrol:hut_chest\",id:\"minecraft:chest\"}",
                    Jobs8World.blockAt(template, 1, 1, 1).get("nbt").toString());
            CompoundTag spawnerData = Jobs8World.blockAt(template, 2, 1, 1).getCompoundOrEmpty("nbt");
            assertEquals("[{data:{entity:{id:\"minecraft:skeleton\"}},weight:3}]",
                    spawnerData.get("SpawnPotentials").toString());
            assertEquals("{entity:{id:\"minecraft:skeleton\"}}", spawnerData.get("SpawnData").toString());
            assertEquals(100, spawnerData.getShortOr("MinSpawnDelay", (short) 0));
            assertFalse(names(template).contains("minecraft:glass"));
            for (int z = 0; z < 5; z++) {
                assertNull(Jobs8World.blockAt(template, 0, 0, z));
            }
            assertNotNull(Jobs8World.blockAt(template, 1, 0, 0));
            ListTag entities = template.getListOrEmpty("entities");
            assertEquals(List.of("minecraft:pig"), entityIds(entities));
            CompoundTag pig = entities.getCompoundOrEmpty(0).getCompoundOrEmpty("nbt");
            // Default options make the saved mob persistent but add no leash.
            assertTrue(pig.getBooleanOr("PersistenceRequired", false));
            assertFalse(pig.contains("Leash"));
        }
    }

    /**
     * A 70-block-long project is split into tiles; with tiles 64 wide (70 = 64 + 6), t_0_0 and
     * t_1_0 are written, and the second is 6 wide.
     */
    @Test
    void mediumProjectExportsATemplateAndPoolPerTileAndTheFrameOfJigsawsAsOneZip(@TempDir Path dir)
            throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 70, 2, 3);
            Jobs8World.scan(game, HUT, AT, AT.offset(69, 1, 2));
            Jobs8World.openEditor(game);
            Game.click(Game.button("Publish"));
            // The "zip" target packs the whole data pack into one archive under the game folder's
            // structure_exports.
            Jobs8World.pick(Game.all(KineticDropdown.class).getFirst(), "zip");
            Game.click(Game.button("Publish"));
            game.until(() -> !game.toasts().isEmpty(), 2000);
            Path zip = dir.resolve("game/kineticcore/structure_exports/realmcontrol_hut.zip");
            assertEquals(List.of("Exported realmcontrol:hut (1 biomes) to " + zip), game.toasts());
            Map<String, byte[]> entries = new TreeMap<>();
            // Every entry is read fully into the map; TreeMap keeps the names sorted, which is the
            // order the expected list is written in.
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), in.readAllBytes());
                }
            }
            String data = "data/realmcontrol/";
            assertEquals(List.of(data + "structure/hut/frame.nbt", data + "structure/hut/t_0_0.nbt",
                    data + "structure/hut/t_1_0.nbt", data + "tags/worldgen/biome/has_structure/hut.json",
                    data + "worldgen/structure/hut.json", data + "worldgen/structure_set/hut.json",
                    data + "worldgen/template_pool/hut/start.json", data + "worldgen/template_pool/hut/t_0_0.json",
                    data + "worldgen/template_pool/hut/t_1_0.json", "pack.mcmeta"), List.copyOf(entries.keySet()));
            // A zip export writes nothing into the pack folder and removes its staging folder
            // afterwards.
            assertFalse(Files.exists(Publisher.packFolder().resolve("data")));
            assertFalse(Files.exists(zip.resolveSibling(".staging/realmcontrol_hut")));

            CompoundTag frame = nbt(entries.get(data + "structure/hut/frame.nbt"));
            assertEquals("[70,2,3]", frame.get("size").toString());
            List<String> jigsaws = new ArrayList<>();
            // Each frame block becomes "pos name > pool", so the expected jigsaw pairs can be
            // matched as strings.
            frame.getListOrEmpty("blocks").forEach(b -> jigsaws.add(((CompoundTag) b).get("pos") + " "
                    + ((CompoundTag) b).getCompoundOrEmpty("nbt").getStringOr("name", "") + " > "
                    + ((CompoundTag) b).getCompoundOrEmpty("nbt").getStringOr("pool", "")));
            CompoundTag tile = nbt(entries.get(data + "structure/hut/t_1_0.nbt"));
            assertEquals("[6,2,3]", tile.get("size").toString());
            CompoundTag own = tile.getListOrEmpty("blocks").stream().map(CompoundTag.class::cast)
                    .filter(b -> b.getCompoundOrEmpty("nbt").getStringOr("id", "").equals("minecraft:jigsaw"))
                    .findFirst().orElseThrow();
            assertEquals("realmcontrol:hut/t_1_0", own.getCompoundOrEmpty("nbt").getStringOr("name", ""));
            ListTag pos = (ListTag) own.get("pos");
            // The tile's own jigsaw is in tile coordinates. The frame's matching jigsaw sits at
            // the tile's x offset 64 plus that x, less one, at the same y and z, and points into
            // the tile's pool.
            String target = "[" + (64 + pos.getIntOr(0, 0) - 1) + "," + pos.getIntOr(1, 0) + "," + pos.getIntOr(2, 0)
                    + "] minecraft:empty > realmcontrol:hut/t_1_0";
            assertTrue(jigsaws.contains(target), jigsaws + " " + target);
            // The anchor sits at the centre of the 70 x 2 x 3 frame: 70 / 2 = 35, y 0, 3 / 2 = 1.
            assertTrue(jigsaws.contains("[35,0,1] realmcontrol:hut/anchor > minecraft:empty"), jigsaws.toString());
            // Three jigsaws: the anchor and one target per tile.
            assertEquals(3, jigsaws.size());
            // The structure starts from the anchor jigsaw, and its start pool holds the frame
            // template.
            assertEquals("realmcontrol:hut/anchor", json(entries.get(data + "worldgen/structure/hut.json"))
                    .get("start_jigsaw_name").getAsString());
            assertEquals("realmcontrol:hut/frame", json(entries.get(data + "worldgen/template_pool/hut/start.json"))
                    .getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("element")
                    .get("location").getAsString());
        }
    }

    /**
     * Places stone at x 0, 100 and 259 of a 260 x 2 x 2 span, which the scan reports as the mega
     * tier.
     */
    @Test
    void megaProjectWritesItsTileTemplatesAndAStructureAndSetTheMegaCodecsDecode(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            BlockPos low = AT.offset(0, 1, 0);
            for (int x : new int[] {0, 100, 259}) {
                game.host().server().overworld().setBlock(low.offset(x, 0, 1), Blocks.STONE.defaultBlockState(), 3);
            }
            StructureProject project = Jobs8World.scan(game, "realmcontrol:wall", low, low.offset(259, 1, 1));
            assertEquals("mega", project.tier());
            // These generation values are later expected back from the decoded MegaPlacement.
            project.generation.separation = 18;
            project.generation.spacing = 40;
            StructureEditorNetwork.save(project, null);
            game.host().tick(2);
            StructureEditorNetwork.request(Kind.PUBLISH, "realmcontrol:wall", "");
            game.until(() -> game.toasts().stream().anyMatch(t -> t.startsWith("Published")), 2000);

            Path data = Publisher.packFolder().resolve("data/realmcontrol");
            // The expected names fit 32-wide tiles: 0 / 32 = 0, 100 / 32 = 3 and 259 / 32 = 8.
            // That gives nine tiles, of which only these three hold a block.
            for (String tile : List.of("t_0_0", "t_3_0", "t_8_0")) {
                assertEquals(List.of("minecraft:stone"), names(Jobs8World.readNbt(data.resolve("structure/wall/"
                        + tile + ".nbt"))));
            }
            // Empty tiles get no template file; the structure lists them under "absent" by their
            // x_z suffix instead.
            assertFalse(Files.exists(data.resolve("structure/wall/t_1_0.nbt")));
            assertEquals("[\"1_0\",\"2_0\",\"4_0\",\"5_0\",\"6_0\",\"7_0\"]", Jobs8World.readJson(
                    data.resolve("worldgen/structure/wall.json")).get("absent").toString());
            // Rejoining restarts the server so the freshly written pack is loaded into its
            // registries.
            game.host().rejoin();
            Identifier wall = Identifier.parse("realmcontrol:wall");
            RegistryAccess registries = game.host().server().registryAccess();
            MegaStructure mega = (MegaStructure) registries.lookupOrThrow(Registries.STRUCTURE).getValue(wall);
            // The mega structure's tiles field names the project id, and its layout has the full
            // scanned size.
            assertEquals(wall, mega.tiles);
            assertEquals(List.of(260, 2, 2), List.of(mega.layout.sizeX, mega.layout.sizeY, mega.layout.sizeZ));
            MegaPlacement placement = (MegaPlacement) registries.lookupOrThrow(Registries.STRUCTURE_SET)
                    .getValue(wall).placement();
            assertEquals(List.of(40, 18, 260, 2), List.of(placement.spacing(), placement.separation(),
                    placement.layout().sizeX, placement.layout().sizeZ));
        }
    }

    /**
     * Checks two refusals in turn; after them the project is still a draft and no pack folder
     * exists.
     */
    @Test
    void publishLeavingNoBiomeOrNeedingAMissingLootTableIsRefusedAndWritesNothing(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            StructureProject project = Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            // Excluding plains leaves no biome in this world, so the publish is refused with the
            // biome message.
            project.generation.exclude.add("minecraft:plains");
            StructureEditorNetwork.save(project, null);
            StructureEditorNetwork.request(Kind.PUBLISH, HUT, "");
            game.until(() -> game.toasts().contains("No biomes match the biome settings."), 2000);
            // An included tag that covers no biome is kept as written, and still counts no biome.
            project.generation.exclude.clear();
            project.generation.include.add("#realmcontrol:meadows");
            int before = game.toasts().size();
            StructureEditorNetwork.save(project, null);
            StructureEditorNetwork.request(Kind.PUBLISH, HUT, "");
            // Waits for two toasts beyond the count taken before, then checks that the latest is
            // the refusal.
            game.until(() -> game.toasts().size() > before + 1, 2000);
            assertEquals("No biomes match the biome settings.", game.toasts().getLast());
            // The include list is cleared here but only saved together with the marker change
            // below.
            project.generation.include.clear();
            Markers markers = ProjectStore.markers(HUT);
            markers.containers.getFirst().mode = "table";
            // A container set to a table id that was never created blocks the publish with a
            // message naming that id.
            markers.containers.getFirst().table = "realmcontrol:missing";
            StructureEditorNetwork.saveMarkers(HUT, markers);
            StructureEditorNetwork.save(project, null);
            StructureEditorNetwork.request(Kind.PUBLISH, HUT, "");
            game.until(() -> game.toasts().contains(
                    "Some containers use loot tables that don't exist: realmcontrol:missing"), 2000);
            // Neither refusal wrote anything, and the project status stays "draft".
            assertFalse(Files.exists(Publisher.packFolder()));
            assertEquals("draft", ProjectStore.load(HUT).status);
        }
    }

    @Test
    void replacingTheSourceWritesTheMergedDefinitionKeepingItsBiomesAndRefusesAnotherProject(@TempDir Path dir)
            throws IOException {
        // A data pack holding a jigsaw structure test:tower is written into the world before the
        // game starts, so it exists as the source to replace.
        Path pack = dir.resolve("world/datapacks/test/data/test");
        Files.createDirectories(pack.resolve("worldgen/structure"));
        Files.writeString(pack.resolve("worldgen/structure/tower.json"), """
                {"type": "minecraft:jigsaw", "biomes": "#minecraft:is_overworld", "step": "surface_structures",
                 "spawn_overrides": {}, "start_pool": "test:tower/start", "start_height": {"absolute": 0}}""");
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            // Both projects claim the same source structure; the first to publish owns the
            // replacement and the second is turned away.
            for (String id : List.of(HUT, "realmcontrol:shed")) {
                StructureProject project = Jobs8World.scan(game, id, AT, AT.offset(4, 3, 4));
                project.sourceStructure = "test:tower";
                ProjectStore.save(project);
            }
            Jobs8World.openEditor(game);
            Game.click(Game.button("Publish"));
            // Toggles are picked by position. After this click, Publish shows a confirmation
            // naming test:tower, and a further Publish goes ahead.
            Game.click(Game.all(KineticToggle.class).get(7));
            Game.click(Game.button("Publish"));
            assertTrue(KineticScreen.render().texts().stream().anyMatch(t -> t.contains("test:tower")));
            Game.click(Game.button("Publish"));
            game.until(() -> !game.toasts().isEmpty(), 2000);
            Path root = Publisher.packFolder();
            assertEquals(List.of("Published test:tower in 1 biomes. Files in " + root), game.toasts());
            // The merged definition takes the hut's start pool but keeps the source's biomes, and
            // the hut gets no structure file of its own.
            JsonObject merged = Jobs8World.readJson(root.resolve("data/test/worldgen/structure/tower.json"));
            assertEquals("realmcontrol:hut/start", merged.get("start_pool").getAsString());
            assertEquals("#minecraft:is_overworld", merged.get("biomes").getAsString());
            assertTrue(Files.isRegularFile(root.resolve("data/realmcontrol/structure/hut.nbt")));
            assertFalse(Files.exists(root.resolve("data/realmcontrol/worldgen/structure/hut.json")));
            // An override record under the pack root names the hut as owner of test:tower.
            assertEquals(HUT, SourceOverride.read(root, Identifier.parse("test:tower")).owner());

            JsonObject options = ProjectStore.load("realmcontrol:shed").save.toJson();
            // The shed asks to replace the same source through the options JSON, using the same
            // fields the page saves.
            options.addProperty("replace_source", true);
            StructureEditorNetwork.request(Kind.PUBLISH_WITH_OPTIONS, "realmcontrol:shed", options.toString());
            game.until(() -> game.toasts().size() > 1, 2000);
            // The refusal names the override file under realmcontrol/overrides; nothing of the
            // shed is written, and the merged tower file stays as it was.
            assertEquals("A file of the replaced structure was changed outside the editor: "
                    + root.resolve("realmcontrol/overrides/test/tower.json"), game.toasts().get(1));
            assertFalse(Files.exists(root.resolve("data/realmcontrol/structure/shed.nbt")));
            assertEquals(merged, Jobs8World.readJson(root.resolve("data/test/worldgen/structure/tower.json")));
        }
    }

    @Test
    void publishAndRejoinRestartsTheServerWithThePublishedStructureRegistered(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.openEditor(game);
            Game.click(Game.button("Publish"));
            // The running server is kept so the rejoin can be seen as a different instance, whose
            // registry holds the hut while the old one never did.
            var before = game.host().server();
            Game.click(Game.button("Publish & Rejoin"));
            game.until(() -> game.host().server() != before, 2000);
            assertTrue(game.host().server().registryAccess().lookupOrThrow(Registries.STRUCTURE)
                    .containsKey(Identifier.parse(HUT)));
            assertFalse(before.registryAccess().lookupOrThrow(Registries.STRUCTURE).containsKey(Identifier.parse(HUT)));
        }
    }

    @Test
    void savingTheGenerationOfAPublishedProjectRewritesItsGenerationFilesInTheSameRoot(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            StructureProject project = Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            // Publishes to the world target first, so the later save has a published root to
            // rewrite.
            project.save.target = "world";
            StructureEditorNetwork.request(Kind.PUBLISH_WITH_OPTIONS, HUT, project.save.toJson().toString());
            game.until(() -> !game.toasts().isEmpty(), 2000);
            Jobs8World.openEditor(game);
            Game.click(Game.button("Generation"));
            // The first number field on the Generation page is set to 40, and the rewritten
            // structure set in the world datapack then shows spacing 40, with nothing in the pack
            // folder.
            Game.retype(Game.all(KineticNumberField.class).getFirst(), "40");
            Game.click(Game.button("Save"));
            game.until(() -> game.toasts().size() > 1, 2000);
            assertEquals("Updated the published generation of realmcontrol:hut (1 biomes).", game.toasts().get(1));
            Path set = dir.resolve("world/datapacks/realmcontrol/data/realmcontrol/worldgen/structure_set/hut.json");
            assertEquals(40, Jobs8World.readJson(set).getAsJsonObject("placement").get("spacing").getAsInt());
            assertFalse(Files.exists(Publisher.packFolder().resolve("data")));
            // A generation whose only included tag covers no biome is refused.
            project = ProjectStore.load(HUT);
            project.generation.include.add("#realmcontrol:meadows");
            StructureEditorNetwork.save(project, null);
            game.until(() -> game.toasts().size() > 2, 2000);
            assertEquals("No biomes match the biome settings.", game.toasts().get(2));
        }
    }

    /**
     * Reads gzip-compressed NBT, the form the zip's template entries are checked in, from an
     * in-memory entry.
     */
    private static CompoundTag nbt(byte[] bytes) throws IOException {
        try (InputStream in = new java.io.ByteArrayInputStream(bytes)) {
            return NbtIo.readCompressed(in);
        }
    }

    private static JsonObject json(byte[] bytes) {
        // Decodes the bytes with the platform default charset.
        return com.google.gson.JsonParser.parseString(new String(bytes)).getAsJsonObject();
    }

    /**
     * Returns the palette block names in palette order, with "" for an entry lacking Name.
     */
    private static List<String> names(CompoundTag template) {
        List<String> names = new ArrayList<>();
        template.getListOrEmpty("palette").forEach(s -> names.add(((CompoundTag) s).getStringOr("Name", "")));
        return names;
    }

    /**
     * Returns each template entity's id from its nbt compound, with "" where none is set.
     */
    private static List<String> entityIds(ListTag entities) {
        List<String> ids = new ArrayList<>();
        entities.forEach(e -> ids.add(((CompoundTag) e).getCompoundOrEmpty("nbt").getStringOr("id", "")));
        return ids;
    }
}
