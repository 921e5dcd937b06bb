/*
 * Tests the cutout painter of the shared test project: its map, tool buttons, history and box
 * list. press and stroke turn map columns into screen pixels, and preview polls the structure view
 * until a cell shows an expected block name. The first test builds boxes and painted columns, then
 * checks the stored JSON, the preview and the unsaved-changes prompt. The second covers importing
 * selection boxes clipped to the project, an empty import, and how two brush strokes on one column
 * merge.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.publish.Publisher;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore.Action;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The cutout painter: tools on the map, history, the box list, saving and leaving with unsaved edits. */
@ExtendWith(Woven.class)
class CutoutPageTest {
    /** The map's cell size: 310 pixels over the 8 columns of the project. */
    private static final double CELL = 310 / 8.0;

    /**
     * Clicks the centre of map column x, z; the map starts at 4, 46, so press(1, 0) hits 4 + 38.75
     * × 1.5 = 62.125 and 46 + 38.75 × 0.5 = 65.375.
     */
    private static void press(int x, int z) {
        KineticScreen.click(4 + CELL * (x + 0.5), 46 + CELL * (z + 0.5));
    }

    /**
     * Press, drag and release together, so the active tool gets a whole stroke from the first
     * column to the last.
     */
    private static void stroke(int x, int z, int toX, int toZ) {
        press(x, z);
        KineticScreen.drag(4 + CELL * (toX + 0.5), 46 + CELL * (toZ + 0.5));
        KineticScreen.release(4 + CELL * (toX + 0.5), 46 + CELL * (toZ + 0.5));
    }

    /**
     * Waits for both the base snapshot and an enabled Save before returning the page.
     */
    private static CutoutPage open(Game game) {
        game.command("/kt structure");
        Game.click(Game.button("Cutouts"));
        CutoutPage page = (CutoutPage) Game.page();
        game.until(() -> page.baseSnapshot() != null && Game.button("Save").isEnabled(), 4000);
        return page;
    }

    /** Waits until the preview shows the block name (empty for none) at x, y, z. */
    private static void preview(Game game, int x, int y, int z, String name) {
        KineticStructureView view = Game.all(KineticStructureView.class).getFirst();
        game.until(() -> {
            KineticBlockSnapshot shown = view.snapshot();
            // Palette index 0 means no block, which is compared as the empty name.
            int index = shown.index(x, y, z);
            return name.equals(index == 0 ? "" : shown.paletteName(index));
        }, 4000);
    }

    @Test
    void paintsImportsAndSavesCutoutsThatCutThePreview(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // These CUT_A and CUT_B corners form the selection box that Import later clips to the
            // project.
            Jobs7World.select(Action.CUT_A, new BlockPos(-3, 60, 0));
            Jobs7World.select(Action.CUT_B, new BlockPos(0, 70, 1));
            CutoutPage page = open(game);
            // With the starting tool, a drag from column 1, 0 to 2, 1 becomes box #1 covering the
            // project's full height, 0 to 3.
            stroke(1, 0, 2, 1);
            assertTrue(texts().contains("#1 cut 1, 0, 0 → 2, 3, 1"));
            Game.click(Game.button("Brush"));
            // A brush drag over 7, 7 and 7, 6 paints two columns; the eraser then clears 7, 7, and
            // releasing at 0, 0, off the map, just ends that stroke.
            stroke(7, 7, 7, 6);
            assertTrue(texts().contains("Painted columns: 2"));
            Game.click(Game.button("Eraser"));
            press(7, 7);
            KineticScreen.release(0, 0);
            assertTrue(texts().contains("Painted columns: 1"));
            // The fill floods every column topped with grass: all but the chest, spawner and plank columns.
            Game.click(Game.button("Fill"));
            press(3, 3);
            assertTrue(texts().contains("Painted columns: 61"));
            // Undo and Redo switch the fill off and on; the third Undo leaves one painted column
            // before Natural is tried.
            Game.click(Game.button("Undo"));
            assertTrue(texts().contains("Painted columns: 1"));
            Game.click(Game.button("Redo"));
            assertTrue(texts().contains("Painted columns: 61"));
            Game.click(Game.button("Undo"));
            // Natural marks 61 columns and is undone at once, so it adds nothing to the saved
            // result.
            Game.click(Game.button("Natural"));
            assertEquals("Marked 61 natural columns.", game.toasts().getLast());
            Game.click(Game.button("Undo"));
            Game.click(Game.button("Import"));
            // The selection from -3, 60, 0 to 0, 70, 1 is clipped to x 0 and heights 0 to 3,
            // becoming box #2.
            assertEquals("Imported 1 cutouts from your selection.", game.toasts().getLast());
            assertTrue(texts().containsAll(java.util.List.of("#2 cut 0, 0, 0 → 0, 3, 1", "Painted columns: 1")));
            // Going by the Flip result, this list click selects #1, which Flip makes a keep box
            // and Delete then removes.
            KineticScreen.click(330, 78);
            Game.click(Game.button("Flip"));
            assertTrue(texts().contains("#1 keep 1, 0, 0 → 2, 3, 1"));
            Game.click(Game.button("Delete"));
            Game.click(Game.button("Save"));
            // The saved cutouts come back in the detail, which starts a new history.
            game.until(() -> game.toasts().contains("Saved Jobs Seven.") && !Game.button("Undo").isEnabled(), 20);
            // Only box #2 and the one painted column, 7, 6, with heights 0 to 3, are stored.
            assertEquals("{\"boxes\":[{\"name\":\"#2\",\"min\":[0,0,0],\"max\":[0,3,1],\"add\":false}],"
                    + "\"mask\":[[7,6,0,3]]}", ProjectStore.cutouts(ID).toJson().toString());
            // The cut cell shows the cut_out block, 1, 0, 1 shows grass because #1 was deleted,
            // and after Show: red the cut cell reads as empty.
            preview(game, 0, 0, 1, "realmcontrol:cut_out");
            preview(game, 1, 0, 1, "minecraft:grass_block");
            Game.click(Game.button("Show: red"));
            preview(game, 0, 0, 1, "");
            // Leaving with an unsaved stroke asks first; going back keeps the page, discarding leaves.
            Game.click(Game.button("Brush"));
            press(4, 4);
            Game.click(Game.button("Back"));
            assertTrue(texts().contains("You have unsaved cutout changes. Discard them?"));
            Game.click(Game.button("Back"));
            assertEquals(page, Game.page());
            Game.click(Game.button("Back"));
            Game.click(Game.button("Discard"));
            assertInstanceOf(StructureEditorPage.class, Game.page());
            // The discarded brush stroke never reached the store, so the count stays as saved.
            assertEquals(2, ProjectStore.cutouts(ID).count());
        }
    }

    @Test
    void importsOnlyTheSelectionBoxesInsideTheProject(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // The first selection lies entirely outside the project and is dropped; the second, 6,
            // 60, -4 to 12, 65, 0, is clipped to 6, 0, 0 to 7, 1, 0.
            Jobs7World.select(Action.CUT_A, new BlockPos(20, 64, 20));
            Jobs7World.select(Action.CUT_B, new BlockPos(25, 66, 25));
            Jobs7World.select(Action.CUT_A, new BlockPos(6, 60, -4));
            Jobs7World.select(Action.CUT_B, new BlockPos(12, 65, 0));
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.IMPORT_CUTOUTS, ID, "");
            game.host().tick(2);
            assertEquals("Imported 1 cutouts from your selection.", game.toasts().getLast());
            assertEquals("{\"boxes\":[{\"name\":\"#1\",\"min\":[6,0,0],\"max\":[7,1,0],\"add\":false}],\"mask\":[]}",
                    ProjectStore.cutouts(ID).toJson().toString());
            // With the selection cleared, an import adds nothing and the saved box stays.
            Jobs7World.select(Action.CLEAR_CUTOUTS, null);
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.IMPORT_CUTOUTS, ID, "");
            game.host().tick(2);
            assertEquals("Imported 0 cutouts from your selection.", game.toasts().getLast());
            assertEquals(1, ProjectStore.cutouts(ID).count());

            // On the page an empty import leaves nothing to undo, a brush stroke over a painted
            // column widens its range instead of replacing it, and saved cutouts take a published
            // project back to modified.
            assertTrue(Publisher.publish(game.host().server(), ID, share -> { }).success());
            open(game);
            Game.click(Game.button("Import"));
            assertFalse(Game.button("Undo").isEnabled());
            Game.click(Game.button("Brush"));
            // The first press paints with the field at 434, 46 set to 1; the second uses 3 in both
            // fields, yet column 4, 4 is stored as 0 to 3 rather than 3 to 3.
            Game.retype(Jobs7World.control(KineticNumberField.class, 434, 46), "1");
            press(4, 4);
            KineticScreen.release(0, 0);
            Game.retype(Jobs7World.control(KineticNumberField.class, 374, 46), "3");
            Game.retype(Jobs7World.control(KineticNumberField.class, 434, 46), "3");
            press(4, 4);
            KineticScreen.release(0, 0);
            Game.click(Game.button("Save"));
            game.until(() -> ProjectStore.cutouts(ID).count() == 2, 20);
            assertEquals("[[4,4,0,3]]", ProjectStore.cutouts(ID).toJson().get("mask").toString());
            assertEquals("modified", ProjectStore.load(ID).status);
        }
    }
}
