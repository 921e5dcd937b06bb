/*
 * Drives the Structure Controller through a started Game using the Jobs6World helpers: aim at a
 * block, use or attack with or without sneak, scroll with modifier flags, and read the last
 * message. The first test covers corners, face pushes, cutout mode and clearing. The second covers
 * the world overlay, the HUD, the item tooltip and creative tabs. The third covers the server's
 * checks on a scan request, saving across a rejoin, dimension changes, limits and lost permission.
 * The client's selection is read through EditorClient and the server's through SelectionStore.
 */
package dev.dorbetro.realmcontrol.structure.client;

import static dev.dorbetro.realmcontrol.testing.Jobs6World.ALT;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.CTRL;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.SHIFT;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.aimDown;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.attack;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.last;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.scroll;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.render.KineticWorldRender;
import dev.dorbetro.kineticcore.api.runtime.KineticCreativeTabs;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The Structure Controller in a player's hands: corners, cutouts, pushes and clears through the server. */
@ExtendWith(Woven.class)
class ControllerClientTest {
    @Test
    void controllerMarksPushesCutsAndClearsTheSelection(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            game.command("/kt structure wand");
            aimDown(game, 0, 0);
            // Use without sneak sets corner A and with sneak corner B. Sizes count blocks
            // inclusively: x from 0 to 5 is 6.
            use(game, false);
            assertEquals("Corner A set at 0, 64, 0.", last(game));
            aimDown(game, 5, 5);
            use(game, true);
            assertEquals("Corner B set at 5, 64, 5. Selection: 6 × 1 × 6", last(game));

            // Looking up, Ctrl+wheel pushes the top face: one block a notch, 16 with Shift, down shrinks.
            game.host().moveTo(2.5, 66, 2.5, 0, -90);
            // The player stands inside the region looking up. One notch up gives height 2, then
            // +16 with Shift and -1 down gives 17, so the top is y 80.
            scroll(game, 1, CTRL);
            assertEquals("Selection: 6 × 2 × 6", last(game));
            scroll(game, 1, CTRL | SHIFT);
            scroll(game, -1, CTRL);
            assertEquals("Selection: 6 × 17 × 6", last(game));
            assertEquals(Selection.Box.of(new BlockPos(0, 64, 0), new BlockPos(5, 80, 5)),
                    EditorClient.selection().region());

            // Alt+scroll switches mode; in cutout mode the same use clicks set cutout corners.
            scroll(game, 1, ALT);
            assertEquals("Mode: Cutout", last(game));
            aimDown(game, 1, 1);
            use(game, false);
            assertEquals("Cutout corner A set at 1, 64, 1.", last(game));
            aimDown(game, 2, 2);
            use(game, true);
            assertEquals("Cutout #1 added: 2 × 1 × 2.", last(game));
            game.host().moveTo(2.5, 66, 2.5, 0, -90);
            // In cutout mode Ctrl+wheel resizes the cutout, not the region: its height goes from 1
            // to 2, so y runs 64 to 65.
            scroll(game, 1, CTRL);
            assertEquals("Cutout #1: 2 × 2 × 2", last(game));
            assertEquals(List.of(Selection.Box.of(new BlockPos(1, 64, 1), new BlockPos(2, 65, 2))),
                    EditorClient.selection().cutouts);
            // Sneak+attack on the cutout under the crosshair deletes it.
            aimDown(game, 1, 1);
            attack(game, true);
            assertEquals("Cutout removed (0 left).", last(game));
            assertTrue(EditorClient.selection().cutouts.isEmpty());

            // In select mode the clear needs a second sneak+attack.
            scroll(game, -1, ALT);
            assertEquals("Mode: Select", last(game));
            // The first sneak+attack only asks for confirmation, and the region keeps its size 6.
            attack(game, true);
            assertEquals("Shift+left-click again to clear the selection.", last(game));
            assertEquals(6, EditorClient.selection().region().sizeX());
            attack(game, true);
            assertEquals("Selection cleared.", last(game));
            assertTrue(EditorClient.selection().isEmpty());
        }
    }

    @Test
    void overlayDrawsTheRegionTooltipAndTabsOfferTheController(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // Empty-handed for a tick first, so taking the controller raises it and shows the key hints.
            game.host().tick();
            game.command("/kt structure wand");
            aimDown(game, 0, 0);
            use(game, false);
            aimDown(game, 5, 5);
            use(game, true);
            aimDown(game, 8, 8);
            game.host().tick();
            // Line boxes use block bounds plus one on the max side: region 0..5 becomes 0..6.
            // Corner B is its one block. The muted box from B at 5 to the aimed block at 8 is
            // 5..9, the 4×1×4 preview.
            KineticClientEvents.fireLevelRender(new KineticClientEvents.LevelRenderContext(new Vec3(3, 72, -6), 0, 40, 70));
            assertTrue(KineticWorldRender.lineBoxes().containsAll(List.of(
                    new KineticWorldRender.LineBox(new AABB(0, 64, 0, 6, 65, 6), KineticWorldRender.Indicator.INFO, true),
                    new KineticWorldRender.LineBox(new AABB(5, 64, 5, 6, 65, 6), KineticWorldRender.Indicator.SUCCESS, true),
                    new KineticWorldRender.LineBox(new AABB(5, 64, 5, 9, 65, 9), KineticWorldRender.Indicator.MUTED, true))));
            // The region's six faces in its blue, and the face the player looks through in gold.
            assertEquals(6, KineticWorldRender.tintQuads().stream().filter(q -> q.argb() == 0x184D9BFF).count());
            // Exactly one tinted quad has this second colour, against six of the first.
            assertEquals(1, KineticWorldRender.tintQuads().stream().filter(q -> q.argb() == 0x50FFD24A).count());

            KineticGraphics hud = new KineticGraphics();
            KineticClientEvents.fireHudRender(hud, 0);
            // "36 blocks" is 6 × 1 × 6. The aimed block at 8,8 with corner B at 5,5 gives the
            // 4×1×4 preview text.
            assertTrue(hud.texts().containsAll(List.of("X 6", "Y 1", "Z 6", "A", "B", "4×1×4", "Select", "6 × 1 × 6",
                    "36 blocks", "Small", "Preview: 4 × 1 × 4")), hud.texts()::toString);
            assertTrue(hud.texts().getLast().endsWith("Alt+scroll: mode · K: editor"));

            List<Component> tooltip = new ArrayList<>();
            KineticClientEvents.fireItemTooltip(new KineticClientEvents.ItemTooltipContext(
                    game.host().player().getMainHandItem(), tooltip));
            // Five tooltip lines; only the first and last are pinned here.
            assertEquals(5, tooltip.size());
            assertEquals("Right-click a block: corner A · Shift+right-click: corner B (up to 512 blocks away)",
                    tooltip.getFirst().getString());
            assertEquals("K: open the structure editor", tooltip.getLast().getString());

            Item controller = StructureEditorModule.CONTROLLER.get();
            // The controller is offered in two creative tabs and not in others.
            assertTrue(KineticCreativeTabs.build(CreativeModeTabs.TOOLS_AND_UTILITIES).contains(controller));
            assertTrue(KineticCreativeTabs.build(CreativeModeTabs.OP_BLOCKS).contains(controller));
            assertFalse(KineticCreativeTabs.build(CreativeModeTabs.BUILDING_BLOCKS).contains(controller));
        }
    }

    @Test
    void selectionsPersistFollowTheDimensionAndObeyTheirRules(@TempDir Path dir) throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            game.command("/kt structure wand");
            aimDown(game, 0, 0);
            use(game, false);
            // An incomplete selection is refused by the scan.
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.CREATE, "realmcontrol:a", "");
            // A create request with only corner A set is refused; two ticks let the request and
            // the toast pass.
            game.host().tick(2);
            assertEquals("Mark both corners of the selection first.", game.toasts().getLast());
            aimDown(game, 5, 5);
            use(game, true);
            Selection.Box region = EditorClient.selection().region();

            // Saved when the server stops, loaded when the next starts and sent again on login.
            game.host().rejoin();
            // One tick after the rejoin lets the login resend arrive before the client's region is
            // compared.
            game.host().tick();
            assertEquals(region, EditorClient.selection().region());
            String saved = Files.readString(dir.resolve("world/realmcontrol/structure_selections.json"));
            // The file nests selections by player UUID, then by dimension id, written with
            // four-space indentation.
            assertTrue(saved.contains(game.host().player().getUUID() + "\": {\n    \"minecraft:overworld\""), saved);
            // Each dimension has its own, sent on a change of dimension.
            game.host().changeDimension(Level.NETHER);
            // The Nether has no selection yet, so the client's goes empty, and returning restores
            // the overworld one.
            game.host().tick();
            assertTrue(EditorClient.selection().isEmpty());
            game.host().changeDimension(Level.OVERWORLD);
            game.host().tick();
            assertEquals(region, EditorClient.selection().region());

            // Corner A is at x 0, so x 0 through MAX_FOOTPRINT spans MAX_FOOTPRINT + 1 blocks, one
            // more than MAX_FOOTPRINT.
            aimDown(game, Selection.MAX_FOOTPRINT, 5);
            use(game, true);
            StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.CREATE, "realmcontrol:a", "");
            game.host().tick(2);
            assertEquals("The selection is too wide: at most 4096 blocks per side.", game.toasts().getLast());

            // At most 256 cutouts.
            scroll(game, 1, ALT);
            // The loop runs MAX_CUTOUTS + 1 times (i from 0 to MAX_CUTOUTS), each adding a
            // one-block cutout at 1,1. Only the last is refused, so the count stays at
            // MAX_CUTOUTS.
            aimDown(game, 1, 1);
            for (int i = 0; i <= Selection.MAX_CUTOUTS; i++) {
                use(game, false);
                use(game, true);
            }
            assertEquals("Cutout limit reached: at most 256 cutouts.", last(game));
            assertEquals(Selection.MAX_CUTOUTS, EditorClient.selection().cutouts.size());
            // Scrolls out of cutout mode before the permission check below.
            scroll(game, 1, ALT);

            // A player below gamemaster changes nothing.
            game.host().player().setPermissionLevel(PermissionLevel.MODERATORS);
            // With the lower rank, use would move corner A and two sneak+attacks would clear the
            // selection. Instead each is refused, and both the client's corner A and the server's
            // stored cutouts stay as they were.
            aimDown(game, 2, 2);
            use(game, false);
            attack(game, true);
            attack(game, true);
            assertEquals("You don't have permission to use the structure editor.", last(game));
            assertEquals(new BlockPos(0, 64, 0), EditorClient.selection().a);
            assertEquals(Selection.MAX_CUTOUTS, SelectionStore.get(game.host().player()).cutouts.size());
        }
    }
}
