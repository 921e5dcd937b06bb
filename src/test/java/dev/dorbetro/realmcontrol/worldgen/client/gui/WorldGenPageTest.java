/*
 * Drives the structure catalog page end to end inside a started game. Each test publishes
 * structures into a temporary world with Jobs9World and starts a Game as a game master. It then
 * opens the catalog from the structure editor and uses its buttons and fields the way a player
 * would. Results are read back from rendered screen texts, toasts, the current page and the
 * project store, using game.until wherever the server answers later. The Woven extension runs
 * every test method through the weaving class loader, so the game classes seen here are the woven
 * ones.
 */
package dev.dorbetro.realmcontrol.worldgen.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticRowList;
import dev.dorbetro.realmcontrol.structure.client.PlacementGhostRenderer;
import dev.dorbetro.realmcontrol.structure.client.PlacementProjection;
import dev.dorbetro.realmcontrol.structure.client.gui.MarkersPage;
import dev.dorbetro.realmcontrol.structure.client.gui.StructureEditorPage;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs9World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The structure catalog: opened from the editor, previewing, importing a structure as a draft or to place it. */
@ExtendWith(Woven.class)
class WorldGenPageTest {
    /**
     * Id of the draft that importing realmcontrol:well creates: under the realmcontrol_edits
     * namespace, the structure's namespace and path are joined by an underscore, as the shed check
     * at the end also expects.
     */
    private static final String DRAFT = "realmcontrol_edits:realmcontrol_well";

    /** A well of stone and a chest whose biome is only in the Nether. */
    private static void well(Path dir) {
        // Publishes realmcontrol:well into the world folder with size 2 by 2 by 1, a palette of
        // stone and chest, and the shared WELL layout; each test calls it before Game.start.
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:well", "minecraft:nether_wastes", new int[] {2, 2, 1},
                List.of("minecraft:stone", "minecraft:chest"), Jobs9World.WELL, 0);
    }

    /** Opens the catalog with the editor's button and chooses the one structure the search text finds. */
    private static void choose(Game game, String search) {
        game.command("/kt structure");
        Game.click(Game.button("Structure Catalog"));
        game.until(() -> Game.page() instanceof WorldGenPage, 20);
        // The search text goes into the page's first text field, and the first row list is clicked
        // without checking its label, so the search must leave the wanted structure on top.
        Game.retype(Game.all(KineticTextField.class).getFirst(), search);
        Game.click(Game.all(KineticRowList.class).getFirst());
    }

    @Test
    void chosenStructureIsPreviewedWithItsSizeAndMissingBlocks(@TempDir Path dir) {
        well(dir);
        // A second structure whose palette names a block the server does not have, used for the
        // missing-blocks line.
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:odd", "minecraft:plains", new int[] {2, 2, 1},
                List.of("minecraft:stone", "realmcontrol:no_such_block"), Jobs9World.WELL, 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            choose(game, "well");
            KineticStructureView view = Game.all(KineticStructureView.class).getFirst();
            game.until(() -> view.snapshot() != null, 3000);
            // Position 1, 0, 0 holds the chest, and its palette name carries the facing state, so
            // the preview keeps block states and not only block ids.
            assertEquals("minecraft:chest[facing=north]", view.snapshot().paletteName(view.snapshot().index(1, 0, 0)));
            assertTrue(KineticScreen.render().texts().contains("2×2×1, 1 pieces"));
            // Another variant is asked for again.
            Game.retype(Game.all(KineticNumberField.class).getFirst(), "5");
            // Changing the variant clears the view at once, so the old layout is not left on
            // screen while the new one is sampled.
            assertNull(view.snapshot());
            game.until(() -> view.snapshot() != null, 3000);

            Game.retype(Game.all(KineticTextField.class).getFirst(), "odd");
            Game.click(Game.all(KineticRowList.class).getFirst());
            game.until(() -> view.snapshot() != null, 3000);
            assertTrue(KineticScreen.render().texts().contains("Missing blocks: realmcontrol:no_such_block ×1"));
            KineticGui.navigateBack();
            // Leaving the page releases the view's snapshot.
            assertTrue(view.released());
        }
    }

    @Test
    void importedDraftOpensInTheEditorWithItsMarkers(@TempDir Path dir) {
        well(dir);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            choose(game, "well");
            // Waits until the page draws at least one texture before checking the listed id and
            // the title with its count of 1.
            game.until(() -> !KineticScreen.render().textures().isEmpty(), 3000);
            assertTrue(KineticScreen.render().texts().containsAll(
                    List.of("realmcontrol:well", "Structure Catalog (1)")));
            Game.click(Game.button("Import"));
            // The import is handled by the server and ends on the draft's markers page, so the
            // wait is for the page type and not for a fixed number of ticks.
            game.until(() -> Game.page() instanceof MarkersPage, 3000);
            List<String> texts = KineticScreen.render().texts();
            assertTrue(texts.contains(DRAFT + " — Markers"), texts::toString);
            // The marker line is compared lower-cased and by its ending only, so its
            // capitalization and any leading text do not matter.
            assertTrue(texts.stream().anyMatch(text -> text.toLowerCase(Locale.ROOT).endsWith("chest at 1, 0, 0")),
                    texts::toString);
            assertEquals(List.of("Importing realmcontrol:well…"), game.toasts());
            KineticGui.navigateBack();
            // Going back from the markers page lands on the structure editor that shows the
            // imported draft.
            assertInstanceOf(StructureEditorPage.class, Game.page());
            // Sampled in the first (here the only) dimension its biomes occur in.
            assertTrue(KineticScreen.render().texts().containsAll(List.of("2×2×1", "The Nether at 0, 0, 0")));
            game.until(() -> !KineticScreen.render().textures().isEmpty(), 3000);
        }
    }

    @Test
    void placeImportsTheStructureAndProjectsItInTheWorld(@TempDir Path dir) {
        well(dir);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            choose(game, "well");
            Game.click(Game.button("Place"));
            // Place closes the screen instead of opening an editor page, and the structure is both
            // projected and stored under DRAFT.
            game.until(() -> Game.page() == null, 3000);
            assertTrue(PlacementProjection.active());
            assertTrue(ProjectStore.exists(DRAFT));
            // The ghost shows once the placement preview has arrived and a frame is drawn.
            game.until(() -> {
                // Each poll fires one level-render event from a viewpoint at 0, 70, 0 and then
                // checks how many faces the ghost drew.
                KineticClientEvents.fireLevelRender(
                        new KineticClientEvents.LevelRenderContext(new Vec3(0, 70, 0), 0, 0, 70));
                return PlacementGhostRenderer.lastDrawnFaces() > 0;
            }, 3000);
            assertTrue(PlacementGhostRenderer.ready());
        }
    }

    @Test
    void importsAreRefusedWithTheirReasonsAndOwnDraftsOpenInstead(@TempDir Path dir) {
        well(dir);
        Jobs9World.mega(dir.resolve("world"), "realmcontrol:tower");
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:odd", "minecraft:plains", new int[] {2, 2, 1},
                List.of("minecraft:stone", "realmcontrol:no_such_block"), Jobs9World.WELL, 0);
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:shed", "minecraft:plains", new int[] {1, 1, 1},
                List.of("minecraft:stone"), List.of(new int[] {0, 0, 0, 0}), 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            choose(game, "tower");
            Game.click(Game.button("Import"));
            // A mega structure is refused with its reason shown as a toast.
            game.until(() -> game.toasts().contains("Mega structures can't be imported."), 20);
            // A block this server lacks would be lost in the copy.
            choose(game, "odd");
            Game.click(Game.button("Import"));
            game.until(() -> game.toasts().contains(
                    "The structure uses templates that are missing, so it can't be imported."), 3000);

            choose(game, "well");
            int toasts = game.toasts().size();
            Game.retype(Game.all(KineticNumberField.class).getFirst(), "9000");
            Game.click(Game.button("Import"));
            game.host().tick(5);
            // Variant 9000 is stopped on the page itself: five ticks pass without any new toast,
            // so nothing reached the server.
            assertEquals(toasts, game.toasts().size(), "the page sends no variant out of range");
            // Sent straight through the network helper, 8192 does reach the server. The server
            // answers with the allowed range, and 8192 is one past its top of 8191.
            StructureEditorNetwork.useLayout("realmcontrol:well", 8192, false);
            game.until(() -> game.toasts().contains("The variant must be between 0 and 8191."), 20);

            Game.retype(Game.all(KineticNumberField.class).getFirst(), "0");
            Game.click(Game.button("Import"));
            // Two quick clicks: the first import goes on to the markers page, and the second is
            // refused with the already-running toast.
            Game.click(Game.button("Import"));
            game.until(() -> Game.page() instanceof MarkersPage, 3000);
            assertTrue(game.toasts().contains("An import is already running. Wait for it to finish."));

            // A registered structure that is one of the player's drafts opens that draft: nothing is imported.
            Jobs9World.hut(game, "realmcontrol:shed", 10, 10);
            choose(game, "shed");
            Game.click(Game.button("Import"));
            game.until(() -> KineticScreen.render().texts().contains("realmcontrol:shed — Markers"), 200);
            // No realmcontrol_edits copy of the shed exists, so the markers page reached above
            // belongs to the existing draft.
            assertFalse(ProjectStore.exists("realmcontrol_edits:realmcontrol_shed"));
        }
    }
}
