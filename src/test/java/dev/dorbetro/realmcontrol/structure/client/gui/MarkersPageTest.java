/*
 * Drives the structure editor's markers page and the pages it opens, then checks the project
 * store's marker data and status. Tests reach the page either with a click on the editor's preview
 * or with an OPEN_MARKERS request. The request's third argument holds marker keys, such as c:2,1,2
 * for the chest, s:x,y,z for spawners joined by semicolons, and e:id@position for an entity. One
 * test covers a chest's loot table, the switch from published to modified, and the list filters.
 * One edits two spawners at once, one edits a pig's data through fields and raw SNBT, and one
 * zooms a coarse overview.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.choose;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.control;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.EntityEdits;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.publish.Publisher;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Jobs8World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The markers page: its rows, a container's loot table, spawners and entity edits, saved to the draft. */
@ExtendWith(Woven.class)
class MarkersPageTest {
    /**
     * The test world's chest, looked up by its position relative to the project. It is read fresh
     * from the store on each call, so waits see new saves.
     */
    private static Markers.Container chest() {
        return ProjectStore.markers(ID).container(2, 1, 2);
    }

    @Test
    void previewClickOpensTheChestWhoseLootTableIsTypedPickedAndSaved(@TempDir Path dir) throws Exception {
        // The loot table file is written into a datapack under the world folder before the game
        // starts; the Pick list later offers minecraft:chests/simple_dungeon.
        Path table = dir.resolve("world/datapacks/test/data/minecraft/loot_table/chests/simple_dungeon.json");
        Files.createDirectories(table.getParent());
        Files.writeString(table, "{\"type\":\"minecraft:chest\",\"pools\":[]}");
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            game.command("/kt structure");
            KineticStructureView preview = Game.all(KineticStructureView.class).getFirst();
            // The preview's snapshot arrives later than the page, so the click waits for it with a
            // long limit.
            game.until(() -> preview.snapshot() != null, 4000);
            // The editor's preview is 34 pixels a column; the chest stands in column 2, 2.
            KineticScreen.click(308 + 34 * 2.5, 46 + 34 * 2.5);
            game.until(() -> Game.page() instanceof MarkersPage, 20);
            assertTrue(texts().contains("block.minecraft.chest at 2, 1, 2"));
            // The id is typed in mixed case; the message and the stored table both use it in lower
            // case.
            Game.retype(control(KineticTextField.class, 470, 76), "Realmcontrol:Chests/Typed");
            assertTrue(texts().containsAll(List.of("Loot table",
                    "Loot table realmcontrol:chests/typed doesn't exist.")));
            Game.click(Game.button("Save"));
            // The save is accepted even though the table doesn't exist: the container stores the
            // id with the table mode.
            game.until(() -> "realmcontrol:chests/typed".equals(chest().table), 20);
            assertEquals("table", chest().mode);

            Game.click(Game.button("Pick"));
            game.until(() -> texts().contains("minecraft:chests/simple_dungeon"), 20);
            // The same list row is clicked twice; afterwards the picker has closed and handed the
            // id back to the markers page, which reports the table as found.
            KineticScreen.click(20, 56);
            KineticScreen.click(20, 56);
            assertInstanceOf(MarkersPage.class, Game.page());
            assertTrue(texts().contains("Loot table found."));
            Game.click(Game.button("Save"));
            game.until(() -> "minecraft:chests/simple_dungeon".equals(chest().table), 20);
            assertEquals("Saved Jobs Seven.", game.toasts().getLast());

            // A marker save after a publish takes the project back to modified.
            assertTrue(Publisher.publish(game.host().server(), ID, share -> { }).success());
            assertEquals("published", ProjectStore.load(ID).status);
            // Choosing option 0 of the dropdown at 468, 52 sets the container's mode to keep, as
            // the wait below shows.
            choose(468, 52, 0);
            Game.click(Game.button("Save"));
            game.until(() -> "keep".equals(chest().mode), 20);
            assertEquals("modified", ProjectStore.load(ID).status);

            // The list filters by kind and searches the rows' text.
            Game.click(Game.button("List"));
            // Option 2 of the kind filter shows the spawner row and hides the chest. Option 0 is
            // chosen again before the search so that entity rows can show.
            choose(408, 28, 2);
            assertTrue(texts().contains("block.minecraft.spawner at 5, 1, 5"));
            assertFalse(texts().contains("block.minecraft.chest at 2, 1, 2"));
            choose(408, 28, 0);
            Game.retype(control(KineticTextField.class, 490, 30), "cow");
            assertTrue(texts().contains("entity.minecraft.cow at 5.5, 1.0, 2.5"));
            assertFalse(texts().contains("entity.minecraft.pig at 3.5, 1.0, 5.5"));
        }
    }

    @Test
    void spawnerPageEditsMobsAndNumbersOfEveryChosenSpawner(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // The second spawner stands at 1, 65, 6 in the world, which is key 1, 1, 6 in the
            // project, as the chest at 2, 65, 2 is 2, 1, 2.
            Jobs7World.place(game, new BlockPos(1, 65, 6), Blocks.SPAWNER, "{SpawnData:{entity:{id:\"minecraft:pig\"}}}");
            Jobs7World.scan(game);
            // Both spawners are chosen in one request by joining their keys with a semicolon; the
            // spawner page then reads 2 Spawners.
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_MARKERS, ID, "s:5,1,5;s:1,1,6");
            game.until(() -> Game.page() instanceof MarkersPage, 20);
            Game.click(Game.button("Edit Spawner"));
            assertTrue(texts().containsAll(List.of("2 Spawners", "entity.minecraft.pig  minecraft:pig")));
            Game.click(Game.button("Choose Mobs"));
            // Three mob ids are picked at once, separated by spaces.
            Jobs7World.pick("minecraft:skeleton minecraft:zombie minecraft:cow");
            // Rows start at 48 and are 22 pixels apart, and the extra 11 aims at a row's middle.
            // 48 + 44 + 11 = 103 selects the third mob, the cow, for removal. 48 + 22 + 11 = 81
            // then selects the zombie, whose count becomes 7.
            KineticScreen.click(10, 48 + 22 * 2 + 11);
            Game.click(Game.button("Remove"));
            KineticScreen.click(10, 48 + 22 + 11);
            Game.retype(control(KineticNumberField.class, 182, 30), "7");
            // The six numbers fill rows 48 to 158 in the order of the stored list below: min
            // delay, max delay, count, max nearby, player range and spawn range. A max delay of
            // 100 against a min delay of 300 makes the first Apply fail.
            String[] numbers = {"300", "100", "2", "5", "20", "3"};
            for (int i = 0; i < numbers.length; i++) {
                Game.retype(control(KineticNumberField.class, 458, 48 + 22 * i), numbers[i]);
            }
            // A max delay below the min delay is refused and the page stays.
            Game.click(Game.button("Apply"));
            assertInstanceOf(SpawnerPage.class, Game.page());
            // y 70 is the max delay row; 400 makes the delays valid.
            Game.retype(control(KineticNumberField.class, 458, 70), "400");
            Game.click(Game.button("Apply"));
            assertTrue(texts().contains("Will spawn: entity.minecraft.skeleton ×1、entity.minecraft.zombie ×7"));
            Game.click(Game.button("Save"));
            // The wait ends when every stored spawner is custom. Each of the two must then carry
            // the same mobs and numbers, because the edit applies to every chosen spawner.
            game.until(() -> ProjectStore.markers(ID).spawners.stream().allMatch(Markers.Spawner::custom), 20);
            for (Markers.Spawner spawner : ProjectStore.markers(ID).spawners) {
                assertEquals(List.of(new Markers.Mob("minecraft:skeleton", 1), new Markers.Mob("minecraft:zombie", 7)),
                        spawner.mobs);
                assertEquals(List.of(300, 400, 2, 5, 20, 3), List.of(spawner.minDelay, spawner.maxDelay, spawner.count,
                        spawner.maxNearby, spawner.playerRange, spawner.spawnRange));
            }
        }
    }

    @Test
    void entityEditsGoToTheServerAndComeBackAsItsData(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // The pig is keyed by its id and exact position. The page shows As scanned for an
            // entity that has no edits.
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_MARKERS, ID, "e:minecraft:pig@3.5,1.0,5.5");
            game.until(() -> Game.page() instanceof MarkersPage && texts().contains("As scanned"), 20);
            // A name sent by leaving at once is unsaved: Back asks before it goes.
            Game.retype(control(KineticTextField.class, 474, 76), "Wilbur");
            Game.click(Game.button("Back"));
            assertTrue(texts().contains("You have unsaved marker changes. Discard them?"));
            // The second Back leaves the typed name in place, since the saved data still holds
            // Wilbur.
            Game.click(Game.button("Back"));
            // Each toggle is sent to the server, and the page waits for its data to come back
            // before showing Edited and AI off.
            Game.click(control(KineticToggle.class, 474, 120));
            game.until(() -> texts().containsAll(List.of("Edited", "AI off")), 20);
            Game.retype(control(KineticNumberField.class, 474, 98), "30");
            // The toggle at 558, 120 makes the pig persistent, shown as Stays and saved as
            // PersistenceRequired.
            Game.click(control(KineticToggle.class, 558, 120));
            game.until(() -> texts().contains("Stays"), 20);
            // The head slot opens the item selector.
            KineticScreen.click(510, 144);
            Jobs7World.pick("minecraft:iron_sword");
            // The slot at 510, 144 is rendered on its own to read the chosen item.
            game.until(() -> KineticScreen.render(510, 144).texts().contains("minecraft:iron_sword"), 20);
            Game.click(Game.button("Save"));
            game.until(() -> pig().data != null, 20);
            // The stored data is an SNBT string parsed back into a compound. The fallback values
            // make a missing key fail the comparison instead of throwing.
            CompoundTag data = EntityEdits.parse(pig().data);
            assertEquals("Wilbur", data.getStringOr("CustomName", ""));
            assertEquals(List.of(true, true, 30.0F), List.of(data.getBooleanOr("NoAI", false),
                    data.getBooleanOr("PersistenceRequired", false), data.getFloatOr("Health", 0)));
            assertEquals("minecraft:iron_sword", data.getCompoundOrEmpty("equipment").getCompoundOrEmpty("head")
                    .getStringOr("id", ""));

            // The raw editor refuses malformed SNBT with its message and sends well-formed data.
            Game.click(Game.button("Edit Data"));
            Jobs7World.pick("{Health:");
            assertTrue(texts().contains("The entity data is not valid."));
            // The raw data replaces the earlier edits rather than merging with them: after it, the
            // page shows AI on again.
            Jobs7World.pick("{CustomName:\"Babe\"}");
            game.until(() -> texts().containsAll(List.of("Babe", "AI on")), 20);
            // Revert returns the pig to its scanned state, so the next save clears its stored data
            // to null.
            Game.click(Game.button("Revert"));
            assertTrue(texts().containsAll(List.of("As scanned", "Despawns")));
            assertFalse(texts().contains("Babe"));
            Game.click(Game.button("Save"));
            game.until(() -> pig().data == null, 20);
        }
    }

    @Test
    void aClickOnTheCoarseOverviewZoomsThereWhileAChestIsSelected(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // 260 × 63 × 260 blocks are more than one preview holds, so the overview is read at scale 2.
            ServerLevel level = game.host().server().overworld();
            // A 260 by 260 stone floor at y 64, with the chest standing on it at 2, 65, 2.
            for (int x = 0; x < 260; x++) {
                for (int z = 0; z < 260; z++) {
                    level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
            Jobs7World.place(game, new BlockPos(2, 65, 2), Blocks.CHEST, "{Items:[]}");
            // The project spans x and z from 0 to 259 and y from 64 to 126, the 63 layers of the
            // comment above.
            Jobs8World.scan(game, "realmcontrol:big", new BlockPos(0, 64, 0), new BlockPos(259, 126, 259));
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_MARKERS, "realmcontrol:big", "");
            game.until(() -> Game.page() instanceof MarkersPage, 200);
            KineticStructureView view = Game.all(KineticStructureView.class).getFirst();
            // The scale-2 snapshot takes long to build, hence the large wait limit.
            game.until(() -> view.snapshot() != null && view.snapshot().scale() == 2, 20000);
            // At scale 2, the 260 columns form 130 cells over 328 pixels, so a cell is about 2.52
            // pixels wide. Offset 1.5 cells is the middle of cell 1, which holds columns 2 and 3,
            // where the chest stands.
            double cell = 328 / 130.0;
            KineticScreen.click(4 + cell * 1.5, 28 + cell * 1.5);
            assertEquals("c:2,1,2", view.selectedKey());
            // The window about column 200, 200 holds no marker; it stays, rather than giving way to the chest's.
            KineticScreen.click(4 + cell * 100.5, 28 + cell * 100.5);
            game.until(() -> view.snapshot() != null && view.snapshot().scale() == 1, 20000);
            // The extra ticks and render give a late window with the chest time to replace this
            // one before the check.
            game.host().tick(20);
            KineticScreen.render();
            assertTrue(view.snapshot() != null && view.markers().isEmpty());
        }
    }

    /**
     * Looks the pig up by its key fresh from the store each time, so waits see the latest save.
     */
    private static Markers.EntityMark pig() {
        return ProjectStore.markers(ID).entityByKey("e:minecraft:pig@3.5,1.0,5.5");
    }
}
