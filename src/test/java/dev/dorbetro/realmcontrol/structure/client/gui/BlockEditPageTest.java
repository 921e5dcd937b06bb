/*
 * Tests single-block edits to a scanned project through the markers overview and the block-edit
 * page, and the container item editor. Each test scans the shared test world, opens a page, drives
 * its buttons and fields, then checks the saved tile and the project's block revision, which is 1
 * after the single accepted edit in each test.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.control;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.structure.network.BlockEditNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.EntityEdits;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.project.Tile;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Single-block edits from the markers page through the block-edit channel, and the container inventory editor. */
@ExtendWith(Woven.class)
class BlockEditPageTest {
    /**
     * Low 16 bits of a cell are the palette index, so any higher bits are masked off before the
     * name lookup.
     */
    private static String block(int x, int y, int z) {
        Tile tile = Jobs7World.tile();
        return tile.palette.get(tile.cells[tile.cell(x, y, z)] & 0xFFFF);
    }

    /**
     * Waits for either the block-edit page or a markers page whose overview has its snapshot; &&
     * binds tighter than ||, so the snapshot check applies only to the markers case.
     */
    private static void open(Game game, String focus) {
        StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_MARKERS, ID, focus);
        game.until(() -> Game.page() instanceof BlockEditPage || Game.page() instanceof MarkersPage
                && Game.all(KineticStructureView.class).getFirst().snapshot() != null, 4000);
    }

    @Test
    void clickedBlockTakesAStateFromTheSelectorAndThePropertiesPage(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            game.command("/kt structure");
            Game.click(Game.button("Markers"));
            game.until(() -> Game.page() instanceof MarkersPage
                    && Game.all(KineticStructureView.class).getFirst().snapshot() != null, 4000);
            // The overview is at scale 1 (41 pixels a column); a block entity is refused, a plank opens.
            KineticScreen.click(4 + 41 * 2.5, 28 + 41 * 2.5);
            assertEquals("Blocks with block entities can't be swapped here.", game.toasts().getLast());
            // Column 6, row 1 opens the plank at 6, 2, 1, and Save starts disabled while nothing
            // has changed.
            KineticScreen.click(4 + 41 * 6.5, 28 + 41 * 1.5);
            assertInstanceOf(BlockEditPage.class, Game.page());
            assertTrue(texts().containsAll(List.of("Block at 6, 2, 1 in the structure", "Now: minecraft:oak_planks")));
            assertFalse(Game.button("Save").isEnabled());
            Game.click(Game.button("Choose Block"));
            // After picking a chest and then glass, the state field at 14, 77 holds glass.
            Jobs7World.pick("minecraft:chest");
            Jobs7World.pick("minecraft:glass");
            assertEquals("minecraft:glass", control(KineticTextField.class, 14, 77).text());
            // Typing water and choosing level 3 on the Block States page writes the full state
            // string back into the field.
            Game.retype(control(KineticTextField.class, 14, 77), "minecraft:water");
            Game.click(Game.button("Block States"));
            Jobs7World.choose(190, 28, 3);
            Game.click(Game.button("Use"));
            assertEquals("minecraft:water[level=3]", control(KineticTextField.class, 14, 77).text());
            // Saving returns to the markers page, writes water level 3 into cell 6, 2, 1 and
            // raises the block revision to 1.
            Game.click(Game.button("Save"));
            game.until(() -> game.toasts().contains("Block saved."), 4000);
            assertInstanceOf(MarkersPage.class, Game.page());
            assertEquals("minecraft:water[level=3]", block(6, 2, 1));
            assertEquals(1, ProjectStore.load(ID).blockRevision);
        }
    }

    @Test
    void staleStatesAndBlockEntitiesAreRefused(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            StructureProject project = Jobs7World.scan(game);
            // The block: focus ends on the block-edit page for the plank at 6, 1, 1.
            open(game, "block:6,1,1");
            assertTrue(texts().contains("Now: minecraft:oak_planks"));
            // Another edit changes the block first: an edit of a block entity is refused and
            // changes nothing, the plank edit after it on the same writer lands.
            BlockEditNetwork.save(BlockEditNetwork.requestId(), project, new BlockPos(2, 1, 2),
                    "minecraft:chest[facing=north]", "minecraft:stone");
            BlockEditNetwork.save(BlockEditNetwork.requestId(), project, new BlockPos(6, 1, 1),
                    "minecraft:oak_planks", "minecraft:glass");
            // Waiting for revision 1 makes both outside writes finish before the page's own save.
            game.until(() -> ProjectStore.load(ID).blockRevision == 1, 4000);
            assertEquals(List.of("minecraft:chest[facing=north]", "minecraft:glass"), List.of(block(2, 1, 2), block(6, 1, 1)));
            // The page still expects planks, so making air and saving is refused with the reopen
            // message; the page stays open and the block stays glass.
            Game.click(Game.button("Make Air"));
            Game.click(Game.button("Save"));
            game.until(() -> texts().contains("The project changed since you opened it. Reopen the block and try again."), 4000);
            assertInstanceOf(BlockEditPage.class, Game.page());
            assertEquals("minecraft:glass", block(6, 1, 1));
            // Typing a chest, a block with a block entity, disables Save on the page itself.
            Game.retype(control(KineticTextField.class, 14, 77), "minecraft:chest");
            assertFalse(Game.button("Save").isEnabled());
        }
    }

    @Test
    void inventoryEditorSavesItemsAndRefusesMalformedLists(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // The c: focus opens the chest cell at 2, 1, 2, and its Edit Items field starts with
            // the existing Items list.
            open(game, "c:2,1,2");
            Game.click(Game.button("Edit Items"));
            assertTrue(control(KineticTextField.class, 10, 42).text().startsWith("{Items:[{"));
            // Both lists get the same refusal: one has a Lock key next to Items, the other uses
            // slot 1 twice.
            for (String refused : List.of("{Items:[],Lock:1b}",
                    "{Items:[{Slot:1b,id:\"minecraft:stick\",count:1},{Slot:1b,id:\"minecraft:bread\",count:1}]}")) {
                Jobs7World.pick(refused);
                assertTrue(texts().contains("The item list is not valid."));
            }
            // A stack of 9 sticks is accepted, and the saved tile's Items must equal what
            // EntityEdits.parse makes of the same text.
            String stick = "{Items:[{Slot:1b,id:\"minecraft:stick\",count:9}]}";
            Jobs7World.pick(stick);
            game.until(() -> game.toasts().contains("Block saved."), 4000);
            assertEquals(EntityEdits.parse(stick).get("Items"),
                    Jobs7World.tile().blockEntities.get(Jobs7World.tile().cell(2, 1, 2)).get("Items"));
            assertEquals(1, ProjectStore.load(ID).blockRevision);
        }
    }
}
