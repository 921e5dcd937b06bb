package dev.dorbetro.realmcontrol.structure.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Publishing projects from the publish page: the files each tier and target writes, and the refusals. */
@ExtendWith(Woven.class)
class PublishTest {
    private static final String HUT = "realmcontrol:hut";
    private static final BlockPos AT = new BlockPos(10, 64, 10);

    @Test
    void publishPageSavesItsOptionsAndWritesTheSmallTemplate(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.openEditor(game);
            Game.click(Game.button("Publish"));
            assertInstanceOf(PublishPage.class, Game.page());
            Game.click(Game.all(KineticToggle.class).get(4));
            Jobs8World.pick(Game.all(KineticDropdown.class).getFirst(), "world");
            Game.click(Game.button("Publish"));
            assertInstanceOf(StructureEditorPage.class, Game.page());
            List<String> row = new ArrayList<>();
            game.until(() -> {
                KineticScreen.render().texts().stream().filter(t -> t.startsWith("Publishing… ")).forEach(row::add);
                return !game.toasts().isEmpty();
            }, 2000);
            assertFalse(row.isEmpty());
            Path root = dir.resolve("world/datapacks/realmcontrol");
            assertEquals(List.of("Published realmcontrol:hut in 1 biomes to this world's data packs: " + root),
                    game.toasts());
            JsonObject options = ProjectStore.load(HUT).save.toJson();
            assertEquals("world", options.get("target").getAsString());
            assertFalse(options.get("persistent").getAsBoolean());

            Path data = root.resolve("data/realmcontrol");
            CompoundTag template = Jobs8World.readNbt(data.resolve("structure/hut.nbt"));
            assertEquals("[5,4,5]", template.get("size").toString());
            assertEquals(List.of("minecraft:stone", "minecraft:chest", "minecraft:spawner", "minecraft:air",
                    "minecraft:glass"), names(template));
            assertEquals("{Items:[{Slot:0b,count:3,id:\"minecraft:diamond\"}],id:\"minecraft:chest\"}",
                    Jobs8World.blockAt(template, 1, 1, 1).get("nbt").toString());
            assertEquals(4, Jobs8World.blockAt(template, 4, 3, 4).getIntOr("state", -1));
            ListTag entities = template.getListOrEmpty("entities");
            assertEquals(List.of("minecraft:pig", "minecraft:cow"), entityIds(entities));
            CompoundTag pig = entities.getCompoundOrEmpty(0);
            assertEquals("[1.5d,1.0d,2.5d]", pig.get("pos").toString());
            assertFalse(pig.getCompoundOrEmpty("nbt").contains("PersistenceRequired"));
            assertFalse(pig.getCompoundOrEmpty("nbt").contains("Leash"));
            assertEquals(HUT, Jobs8World.readJson(data.resolve("worldgen/template_pool/hut/start.json"))
                    .getAsJsonArray("elements").get(0).getAsJsonObject().getAsJsonObject("element")
                    .get("location").getAsString());
            JsonObject structure = Jobs8World.readJson(data.resolve("worldgen/structure/hut.json"));
            assertEquals("realmcontrol:hut/start", structure.get("start_pool").getAsString());
            assertEquals("#realmcontrol:has_structure/hut", structure.get("biomes").getAsString());
            JsonObject placement = Jobs8World.readJson(data.resolve("worldgen/structure_set/hut.json"))
                    .getAsJsonObject("placement");
            assertEquals(32, placement.get("spacing").getAsInt());
            assertEquals("[{\"id\":\"#minecraft:is_overworld\",\"required\":false}]", Jobs8World.readJson(
                    data.resolve("tags/worldgen/biome/has_structure/hut.json")).get("values").toString());
        }
    }

    @Test
    void templateCarriesLootTablesAndCustomSpawnersLeavesOutCutAndIgnoredCellsAndAppliesEntityOptions(
            @TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            StructureProject project = Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            StructureEditorNetwork.createTable(HUT, "realmcontrol:hut_chest", LootTables.Kind.ITEMS, "",
                    new int[] {1, 1, 1});
            Markers markers = ProjectStore.markers(HUT);
            markers.containers.getFirst().mode = "table";
            markers.containers.getFirst().table = "realmcontrol:hut_chest";
            Markers.Spawner spawner = markers.spawners.getFirst();
            spawner.mode = "custom";
            spawner.mobs = List.of(new Markers.Mob("minecraft:skeleton", 3));
            spawner.minDelay = 100;
            markers.entityTypes.put("minecraft:cow", false);
            StructureEditorNetwork.saveMarkers(HUT, markers);
            project.ignoreBlocks.add("minecraft:glass");
            Cutouts cutouts = new Cutouts();
            cutouts.boxes.add(new Cutouts.Box("#1", 0, 0, 0, 0, 0, 4, false));
            StructureEditorNetwork.save(project, cutouts);
            game.host().tick(2);
            StructureEditorNetwork.request(Kind.PUBLISH, HUT, "");
            game.until(() -> game.toasts().stream().anyMatch(t -> t.startsWith("Published")), 2000);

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
            assertTrue(pig.getBooleanOr("PersistenceRequired", false));
            assertFalse(pig.contains("Leash"));
        }
    }

    private static List<String> names(CompoundTag template) {
        List<String> names = new ArrayList<>();
        template.getListOrEmpty("palette").forEach(s -> names.add(((CompoundTag) s).getStringOr("Name", "")));
        return names;
    }

    private static List<String> entityIds(ListTag entities) {
        List<String> ids = new ArrayList<>();
        entities.forEach(e -> ids.add(((CompoundTag) e).getCompoundOrEmpty("nbt").getStringOr("id", "")));
        return ids;
    }
}
