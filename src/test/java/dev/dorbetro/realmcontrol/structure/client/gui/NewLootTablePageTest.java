/*
 * Makes and edits loot tables for the test chest from the markers page, and checks the JSON files
 * written into the pack. The helpers open the chest with an OPEN_MARKERS request, read the
 * container's table field, add rewards through the item picker, and compare files as reparsed
 * compact JSON against tables built by WeightedLoot. The tests cover a weighted table built in the
 * rewards editor, then the empty, from-items and copy kinds, then editing that loads a file's
 * contents and refuses to overwrite a file changed after it was read.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.control;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.publish.LootTables;
import dev.dorbetro.realmcontrol.structure.publish.WeightedLoot;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Loot tables made for the chest from the markers page: weighted, empty, from its items, copied, and edited. */
@ExtendWith(Woven.class)
class NewLootTablePageTest {
    /**
     * Maps a table id to its file in the pack, the same path the pages write to.
     */
    private static Path file(String table) {
        return LootTables.packFile(Identifier.parse(table));
    }

    /**
     * Parsing and printing again with Gson drops whitespace, so comparisons depend only on content
     * and key order. The IOException is rethrown unchecked so callers need no throws clause.
     */
    private static String read(String table) {
        try {
            return JsonParser.parseString(Files.readString(file(table))).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the expected table with one pool entry, printed as compact JSON in the same way read
     * prints a file.
     */
    private static String rewards(int minRolls, int maxRolls, String item, int weight, int min, int max) {
        return new WeightedLoot(minRolls, maxRolls, List.of(new WeightedLoot.Entry(item, weight, min, max))).toTable()
                .toString();
    }

    private static void openChest(Game game) {
        StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_MARKERS, ID, "c:2,1,2");
        game.until(() -> Game.page() instanceof MarkersPage, 20);
    }

    /**
     * The loot table field on the container page, the one MarkersPageTest types into.
     */
    private static String containerTable() {
        return control(KineticTextField.class, 470, 76).text();
    }

    private static void addReward(String item) {
        Game.click(Game.button("Add Item"));
        Jobs7World.pick(item);
    }

    @Test
    void weightedTableIsBuiltInTheRewardsEditorAndTheChestTakesIt(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            openChest(game);
            Game.click(Game.button("New Table"));
            // The New Table page proposes realmcontrol:chests/jobs7/loot as its id; the wait ends
            // once that default is filled in.
            game.until(() -> "realmcontrol:chests/jobs7/loot".equals(control(KineticTextField.class, 124, 34).text()), 20);
            // Create with zero rewards is refused with a message.
            Game.click(Game.button("Create"));
            assertTrue(texts().contains("Add at least one reward first."));
            Game.click(Game.button("Edit rewards (0)"));
            addReward("minecraft:diamond");
            // The fields at 80, 105 and 130, 25 pixels apart, take weight 5, count min 2 and count
            // max 4, matching rewards(2, 3, diamond, 5, 2, 4) below.
            Game.retype(control(KineticTextField.class, 453, 80), "5");
            Game.retype(control(KineticTextField.class, 453, 105), "2");
            Game.retype(control(KineticTextField.class, 453, 130), "4");
            // Bread is added and removed again, leaving one reward. The fields at 147 and 221 then
            // set rolls from 2 to 3.
            addReward("minecraft:bread");
            Game.click(Game.button("Remove"));
            Game.retype(control(KineticTextField.class, 147, 33), "2");
            Game.retype(control(KineticTextField.class, 221, 33), "3");
            Game.click(Game.button("Apply"));
            assertTrue(texts().contains("1 rewards, 2 to 3 rolls"));
            Game.click(Game.button("Create"));
            game.until(() -> game.toasts().contains("Saved loot table realmcontrol:chests/jobs7/loot."), 20);
            assertEquals(rewards(2, 3, "minecraft:diamond", 5, 2, 4), read("realmcontrol:chests/jobs7/loot"));
            // Creating hands the new id back to the chest's field, but the marker holds it only
            // after Save.
            assertEquals("realmcontrol:chests/jobs7/loot", containerTable());
            assertTrue(texts().contains("Loot table found."));
            Game.click(Game.button("Save"));
            game.until(() -> "realmcontrol:chests/jobs7/loot".equals(ProjectStore.markers(ID).container(2, 1, 2).table), 20);
        }
    }

    @Test
    void emptyItemsAndCopiedTablesLandInThePack(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            openChest(game);
            // The kinds offered for a chest with items: weighted, its items, empty, a copy.
            String[][] made = {{"2", "realmcontrol:chests/empty", ""}, {"1", "realmcontrol:chests/items", ""},
                {"3", "realmcontrol:chests/copy", "realmcontrol:chests/items"}};
            for (String[] table : made) {
                Game.click(Game.button("New Table"));
                Jobs7World.choose(122, 55, Integer.parseInt(table[0]));
                Game.retype(control(KineticTextField.class, 124, 34), table[1]);
                if (!table[2].isEmpty()) {
                    Game.retype(control(KineticTextField.class, 124, 80), table[2]);
                }
                Game.click(Game.button("Create"));
                // These kinds toast Created, where the weighted table toasted Saved.
                game.until(() -> game.toasts().contains("Created loot table " + table[1] + "."), 20);
                assertInstanceOf(MarkersPage.class, Game.page());
                assertEquals(table[1], containerTable());
            }
            assertEquals("{\"type\":\"minecraft:chest\",\"pools\":[{\"rolls\":1,\"entries\":[]}]}",
                    read("realmcontrol:chests/empty"));
            // The chest's stacks become one entry each with their count, a roll per stack.
            assertEquals(new WeightedLoot(2, 2, List.of(new WeightedLoot.Entry("minecraft:diamond", 1, 3, 3),
                    new WeightedLoot.Entry("minecraft:bread", 1, 5, 5))),
                    WeightedLoot.fromTable(JsonParser.parseString(read("realmcontrol:chests/items")).getAsJsonObject()));
            assertEquals(read("realmcontrol:chests/items"), read("realmcontrol:chests/copy"));
        }
    }

    @Test
    void editingReadsTheRevisionAndRefusesATableChangedSince(@TempDir Path dir) throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            openChest(game);
            // The id is typed before the file exists; the file is written next, so Edit Table
            // loads this content.
            Game.retype(control(KineticTextField.class, 470, 76), "realmcontrol:chests/edit");
            Files.createDirectories(file("realmcontrol:chests/edit").getParent());
            Files.writeString(file("realmcontrol:chests/edit"), "{\"type\":\"minecraft:chest\",\"pools\":[{\"rolls\":1,"
                    + "\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:stick\",\"weight\":2}]}]}");
            Game.click(Game.button("Edit Table"));
            game.until(() -> texts().contains("Loaded loot table realmcontrol:chests/edit."), 20);
            Game.click(Game.button("Edit rewards (1)"));
            // The weight becomes 6. Rolls and counts stay at 1 from the file, giving rewards(1, 1,
            // stick, 6, 1, 1).
            Game.retype(control(KineticTextField.class, 453, 80), "6");
            Game.click(Game.button("Apply"));
            Game.click(Game.button("Save"));
            game.until(() -> game.toasts().contains("Saved loot table realmcontrol:chests/edit."), 20);
            assertEquals(rewards(1, 1, "minecraft:stick", 6, 1, 1), read("realmcontrol:chests/edit"));

            // A table changed on disk after the read is not overwritten.
            Game.click(Game.button("Edit Table"));
            game.until(() -> texts().contains("Edit rewards (1)"), 20);
            // The file is changed on disk after the page has read it.
            String changed = Files.readString(file("realmcontrol:chests/edit")).replace("6", "9");
            Files.writeString(file("realmcontrol:chests/edit"), changed);
            Game.click(Game.button("Save"));
            // The save is refused with a message, the page stays open, and the file keeps the
            // outside change.
            game.until(() -> texts().contains("The loot table was changed elsewhere. Reload it before saving."), 20);
            assertInstanceOf(NewLootTablePage.class, Game.page());
            assertEquals(changed, Files.readString(file("realmcontrol:chests/edit")));
        }
    }
}
