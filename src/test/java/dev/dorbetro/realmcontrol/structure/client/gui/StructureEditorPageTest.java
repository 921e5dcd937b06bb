/*
 * Drives the structure editor through the client as a player would. Each test starts a Game at
 * gamemaster level in a temporary directory and closes it when its try block ends. Tests select a
 * region and then create, rescan or delete projects through the page. They check what the page
 * renders, which toasts appear and what is written under the project directory on disk. The
 * helpers build paths into that directory, parse its JSON files and read stat tile values from the
 * rendered text list, so assertions see exactly what the page draws.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs6World.ALT;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.aimDown;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.create;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.scroll;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.select;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.input.KineticKeyBindings;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.Tile;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The structure editor as a player uses it: opening it, creating, rescanning and deleting projects. */
@ExtendWith(Woven.class)
class StructureEditorPageTest {
    /**
     * Projects of the realmcontrol namespace live under game/kineticcore/structure_projects inside
     * the test directory; path is relative to that folder, such as hut/project.json.
     */
    private static Path project(Path dir, String path) {
        return dir.resolve("game/kineticcore/structure_projects/realmcontrol").resolve(path);
    }

    /**
     * Reads the whole file and expects a JSON object at the top; any other kind of JSON value
     * makes getAsJsonObject throw.
     */
    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /** The value drawn under a stat tile's label on the page. */
    private static String stat(String label) {
        // The value is the text right after the label; taking the last occurrence keeps an earlier
        // text equal to the label from hiding the tile's own.
        List<String> texts = KineticScreen.render().texts();
        return texts.get(texts.lastIndexOf(label) + 1);
    }

    @Test
    void keyKOpensTheEditorAndListRefreshesWithoutOpening(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // K reacts only while the controller is held.
            KineticKeyBindings.press(KineticKeyBindings.Key.K);
            game.host().tick();
            // Without the controller in hand, the tick after the key press leaves no page open.
            assertNull(Game.page());
            // The corners 0,0 and 5,5 are inclusive, which gives the 6-block sides in the 6×2×6
            // size asserted below.
            select(game, 0, 0, 5, 5, 2);
            create(game, "Hut");
            KineticScreen.key(KeyInput.ESCAPE);

            // A new server: the client forgot the list; LIST fills it again and opens nothing.
            game.host().rejoin();
            // Right after rejoining, the client's project list is empty, so the LIST request below
            // is what fills it.
            assertTrue(EditorClient.projects().isEmpty());
            // LIST names no project, so both string arguments are empty.
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.LIST, "", "");
            game.host().tick();
            assertNull(Game.page());
            assertEquals("Hut", EditorClient.projects().getFirst().project().name);

            KineticKeyBindings.press(KineticKeyBindings.Key.K);
            game.host().tick();
            assertInstanceOf(StructureEditorPage.class, Game.page());
            // The row shows the id, realmcontrol:hut derived from the name Hut, then two spaces
            // and the size as width × height × depth.
            assertTrue(KineticScreen.render().texts().contains("realmcontrol:hut  6×2×6"));
            assertEquals("6×2×6", stat("Size"));

            // The editor's requests are refused to a player below gamemaster.
            KineticScreen.key(KeyInput.ESCAPE);
            // MODERATORS is below GAMEMASTERS, so the next K press yields a refusal toast instead
            // of the page.
            game.host().player().setPermissionLevel(PermissionLevel.MODERATORS);
            KineticKeyBindings.press(KineticKeyBindings.Key.K);
            game.host().tick();
            assertNull(Game.page());
            assertEquals("You don't have permission to use the structure editor.", game.toasts().getLast());
        }
    }

    @Test
    void newProjectScansBlocksBlockEntitiesEntitiesAndCutoutsToDisk(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            // The chest stands one block above the floor at y 64. Its block entity is loaded with
            // one stack of three bread in slot 4.
            level.setBlock(new BlockPos(2, 65, 2), Blocks.CHEST.defaultBlockState(), 3);
            level.getBlockEntity(new BlockPos(2, 65, 2)).loadWithComponents(TagParser.parseCompoundFully(
                    "{Items:[{Slot:4b,id:\"minecraft:bread\",count:3}]}"), level.registryAccess());
            // The spawner's spawn data names a zombie, which the markers file must report.
            level.setBlock(new BlockPos(3, 65, 3), Blocks.SPAWNER.defaultBlockState(), 3);
            level.getBlockEntity(new BlockPos(3, 65, 3)).loadWithComponents(TagParser.parseCompoundFully(
                    "{SpawnData:{entity:{id:\"minecraft:zombie\"}}}"), level.registryAccess());
            // The pig stands at 4.5, 65, 4.5, inside the 0..5 region.
            Entity pig = EntityType.PIG.create(level);
            pig.setPos(4.5, 65, 4.5);
            level.addFreshEntity(pig);
            // Height 3 here, so the region spans y 64 to 66.
            select(game, 0, 0, 5, 5, 3);
            scroll(game, 1, ALT);
            // The cutout reaches outside the region: the project keeps the part inside.
            aimDown(game, -1, -1);
            use(game, false);
            aimDown(game, 1, 1);
            use(game, true);
            scroll(game, 1, ALT);

            create(game, "Hut");
            assertEquals("38", stat("Blocks"));
            assertEquals("1", stat("Containers"));
            assertEquals("1", stat("Entities"));
            assertEquals("1", stat("Cutouts"));

            // A new project is saved with status draft, and source min holds the world position of
            // the region's lowest corner.
            JsonObject saved = json(project(dir, "hut/project.json"));
            assertEquals("Hut", saved.get("name").getAsString());
            assertEquals("draft", saved.get("status").getAsString());
            assertEquals("[0,64,0]", saved.getAsJsonObject("source").get("min").toString());
            // Each scan writes into a folder under @scans named by scan_generation, so the path is
            // read from project.json rather than fixed.
            Path scan = project(dir, "hut/@scans").resolve(saved.get("scan_generation").getAsString());
            assertTrue(Files.isRegularFile(scan.resolve("empty-tiles.bin")));
            // Cutout coordinates are relative to the region minimum: the box from -1 to 1 in x and
            // z becomes 0..1 at y 0, with add false.
            assertEquals("{\"name\":\"#1\",\"min\":[0,0,0],\"max\":[1,0,1],\"add\":false}",
                    json(scan.resolve("cutouts.json")).getAsJsonArray("boxes").get(0).toString());
            Markers markers = Markers.fromJson(json(scan.resolve("markers.json")));
            // items is 1 while the chest holds a stack of three bread.
            assertEquals(1, markers.containers.getFirst().items);
            assertEquals("minecraft:zombie", markers.spawners.getFirst().entity);
            assertEquals("minecraft:pig", markers.entities.getFirst().type);

            // state takes region-relative x, y, z, so y 0 is world y 64 and the spawner at world
            // 3,65,3 reads at 3,1,3.
            Tile tile = Tile.read(scan.resolve("tiles/t_0_0.bin"));
            assertEquals("minecraft:grass_block", tile.state(5, 0, 5));
            assertEquals("minecraft:spawner", tile.state(3, 1, 3));
            // Block entity tags are keyed by the index that cell computes from the same relative
            // coordinates.
            CompoundTag chest = tile.blockEntities.get(tile.cell(2, 1, 2));
            assertEquals("{Slot:4b,count:3,id:\"minecraft:bread\"}", chest.getListOrEmpty("Items").get(0).toString());
            // The region's minimum x is 0, so the pig's x reads 4.5 whether it is stored relative
            // to the region or to the world.
            assertEquals(4.5, tile.entities.getFirst().x());
            assertEquals("minecraft:pig", tile.entities.getFirst().tag().getStringOr("id", ""));
        }
    }

    @Test
    void newProjectPageFollowsTheNameAndRefusesTakenMalformedAndBusyIds(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            select(game, 0, 0, 5, 5, 2);
            create(game, "Hut");
            // New Project opens a form whose second text field holds the id; before any typing
            // that id is realmcontrol:structure.
            Game.click(Game.button("New Project"));
            List<KineticTextField> fields = Game.all(KineticTextField.class);
            assertEquals("realmcontrol:structure", fields.get(1).textValue());
            // The id follows the typed name, passing over taken ids.
            Game.click(fields.get(0));
            KineticScreen.type("Hut");
            // Typing Hut would give realmcontrol:hut, which the first project took, so the suffix
            // _2 is added.
            assertEquals("realmcontrol:hut_2", fields.get(1).textValue());
            // An id edited by hand no longer follows the name; a taken or malformed id cannot be scanned.
            Game.retype(fields.get(1), "realmcontrol:hut");
            assertTrue(KineticScreen.render().texts().contains("This id is already used"));
            assertFalse(Game.button("Scan").isEnabled());
            Game.click(fields.get(0));
            // The name becomes "Hut Two", but the hand-edited id stays realmcontrol:hut.
            KineticScreen.type(" Two");
            assertEquals("realmcontrol:hut", fields.get(1).textValue());
            // "Bad Id" has a space, capitals and no namespace, and Scan stays disabled for it.
            Game.retype(fields.get(1), "Bad Id");
            assertFalse(Game.button("Scan").isEnabled());
            Game.retype(fields.get(1), "realmcontrol:tower");
            Game.click(Game.button("Scan"));

            // The same id again before the first scan is listed: the server refuses the second scan.
            Game.click(Game.button("New Project"));
            Game.retype(Game.all(KineticTextField.class).get(1), "realmcontrol:tower");
            Game.click(Game.button("Scan"));
            // Waits until the first scan, named "Hut Two", shows on the page, with 4000 as the
            // wait limit.
            game.until(() -> KineticScreen.render().texts().contains("Hut Two"), 4000);
            assertEquals(List.of("This project is already being scanned."), game.toasts());
            // Only Hut and Hut Two are listed; the refused scan added no row.
            assertEquals(2, EditorClient.projects().size());
        }
    }

    @Test
    void rescanShowsProgressCancelKeepsTheProjectAndDeleteRemovesIt(@TempDir Path dir) throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // The chest at 42,65,-18 lies inside the region 40..45 by -20..-15 selected next.
            game.host().server().overworld().setBlock(new BlockPos(42, 65, -18), Blocks.CHEST.defaultBlockState(), 3);
            select(game, 40, -20, 45, -15, 2);
            create(game, "Hut");
            assertEquals("1", stat("Containers"));
            KineticScreen.key(KeyInput.ESCAPE);
            // A new server regenerates the world without the chest; the project's chunks, away
            // from the player, load only when the rescan asks for them, a tick later.
            game.host().rejoin();
            Path file = project(dir, "hut/project.json");
            // The file's text is kept to show later that a cancelled rescan leaves it exactly as
            // it was.
            String before = Files.readString(file);
            KineticKeyBindings.press(KineticKeyBindings.Key.K);
            game.host().tick();

            Game.click(Game.button("Rescan"));
            Game.click(Game.button("Rescan"));
            game.host().tick();
            // One tick after the rescan request the scan is still queued as number 1, since its
            // chunks load only later.
            assertTrue(KineticScreen.render().texts().contains("Queued (#1)"));
            // A project being scanned cannot be deleted.
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.DELETE, "realmcontrol:hut", "");
            Game.click(Game.button("Cancel"));
            game.host().tick();
            // Toasts arrive in order: the delete refusal first, then the cancel notice.
            assertEquals(List.of("This project is already being scanned.", "Scan cancelled."), game.toasts());
            assertTrue(KineticScreen.render().texts().contains("realmcontrol:hut  6×2×6"));
            assertEquals(before, Files.readString(file));

            Game.click(Game.button("Rescan"));
            Game.click(Game.button("Rescan"));
            // After a second rescan, polls until the page shows no containers, with 4000 as the
            // limit.
            game.until(() -> "0".equals(stat("Containers")), 4000);
            JsonObject rescanned = json(file);
            // 36 blocks for the 6×2×6 region now that the chest is gone, while source min keeps
            // the region's lowest corner.
            assertEquals(36, rescanned.getAsJsonObject("counts").get("blocks").getAsInt());
            assertEquals("[40,64,-20]", rescanned.getAsJsonObject("source").get("min").toString());
            // The scan folder path is taken before deleting, so its removal can be checked once
            // project.json is gone.
            Path scan = file.resolveSibling("@scans").resolve(rescanned.get("scan_generation").getAsString());

            // Delete asks first; then the project's files and its row go.
            Game.click(Game.button("Delete"));
            Game.click(Game.button("Delete"));
            game.host().tick();
            assertEquals("Deleted project realmcontrol:hut.", game.toasts().getLast());
            assertTrue(KineticScreen.render().texts().contains("No projects yet"));
            // project.json is gone by the time the toast shows, but the scan folder is polled
            // because its removal can come later.
            assertFalse(Files.exists(file));
            game.until(() -> !Files.exists(scan), 2000);
        }
    }
}
