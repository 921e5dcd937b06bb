/*
 * Drives in-world placement of a scanned project from start to finish. The editor's Generate
 * button starts a projection whose anchor follows the player's aim. A use press locks the anchor,
 * control plus scroll nudges it, and sneak plus use opens a confirm page whose Generate places the
 * blocks in the world. The second test confirms three times and changes something between the
 * confirm click and the ticks that follow, expecting a refusal toast each time. Every modifier key
 * set down here is released right after the event it is meant for, because the client runtime's
 * key state is shared by later events.
 */
package dev.dorbetro.realmcontrol.structure.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents.InteractionKeyContext;
import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents.LevelRenderContext;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.render.KineticWorldRender;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.PlacedDrafts;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs8World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Generating a project at a spot chosen in the world: the projection, its ghost, and the placement. */
@ExtendWith(Woven.class)
class PlacementProjectionTest {
    private static final String HUT = "realmcontrol:hut";
    /**
     * Spot where the source house is built and scanned; its 5 by 4 by 5 footprint ends at
     * AT.offset(4, 3, 4), that is 14, 67, 14.
     */
    private static final BlockPos AT = new BlockPos(10, 64, 10);

    @Test
    void generateFollowsTheAimLocksMovesAndPlacesTheProjectAfterConfirming(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.wand(game);
            Jobs8World.openEditor(game);
            Game.click(Game.button("Generate"));
            assertNull(Game.page());
            // Standing at 0.5, 65, 0.5 with yaw 0 and pitch 60, the aim lands one block along +z,
            // so the anchor reads 0, 65, 1.
            game.host().moveTo(0.5, 65, 0.5, 0, 60);
            game.host().tick();
            assertEquals(new BlockPos(0, 65, 1), PlacementProjection.anchor());
            // The shallower pitch of 30 pushes the aimed spot further along +z, to 0, 65, 3.
            game.host().moveTo(0.5, 65, 0.5, 0, 30);
            // Each poll draws one frame because the check reads what the world renderer collected
            // from that frame.
            game.until(() -> {
                render();
                return PlacementGhostRenderer.ready() && !KineticWorldRender.blockQuads().isEmpty();
            }, 2000);
            assertEquals(new BlockPos(0, 65, 3), PlacementProjection.anchor());
            // The outline runs from the anchor to the anchor plus the 5, 4, 5 size, so from 0, 65,
            // 3 it ends at 5, 69, 8 exclusive.
            assertEquals(new AABB(0, 65, 3, 5, 69, 8), KineticWorldRender.lineBoxes().getFirst().box());
            assertTrue(KineticWorldRender.blockQuads().stream().allMatch(q -> q.x() >= 0 && q.x() < 5
                    && q.y() >= 65 && q.y() < 69 && q.z() >= 3 && q.z() < 8));

            // A plain use press locks the anchor, so turning back to pitch 60 and ticking leaves
            // it at z 3.
            KineticClientEvents.fireInteraction(new InteractionKeyContext(true, false));
            game.host().moveTo(0.5, 65, 0.5, 0, 60);
            game.host().tick();
            assertTrue(PlacementProjection.locked());
            assertEquals(new BlockPos(0, 65, 3), PlacementProjection.anchor());
            // With control held and the player looking level along +z, one scroll step is consumed
            // and moves the locked anchor from z 3 to z 4.
            KineticClientRuntime.setControlModifierDown(true);
            game.host().moveTo(0.5, 65, 0.5, 0, 0);
            assertTrue(KineticClientEvents.fireMouseScroll(new KineticClientEvents.MouseScrollContext(1)));
            KineticClientRuntime.setControlModifierDown(false);
            assertEquals(new BlockPos(0, 65, 4), PlacementProjection.anchor());

            // The confirm text gives an inclusive end corner: anchor 0, 65, 4 plus 4, 3, 4 is 4,
            // 68, 8.
            KineticClientRuntime.setShiftKeyDown(true);
            KineticClientEvents.fireInteraction(new InteractionKeyContext(true, false));
            KineticClientRuntime.setShiftKeyDown(false);
            assertTrue(KineticScreen.render().texts().contains(
                    "Generate realmcontrol:hut from 0, 65, 4 to 4, 68, 8?"));
            Game.click(Game.button("Generate"));
            // The projection ends as soon as the button is clicked, but the toast arrives later,
            // hence the wait.
            assertFalse(PlacementProjection.active());
            game.until(() -> !game.toasts().isEmpty(), 2000);
            assertEquals("Generated realmcontrol:hut from 0, 65, 4 to 4, 68, 8.", game.toasts().getLast());
            // The placed copy keeps its content: stone at the anchor corner, a block entity whose
            // saved data still holds a diamond, and a placed-draft record, found from an interior
            // block, that names the hut and its anchor.
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(0, 65, 4)).getBlock());
            assertTrue(level.getBlockEntity(new BlockPos(1, 66, 5)).saveWithFullMetadata(level.registryAccess())
                    .toString().contains("minecraft:diamond"));
            assertEquals(new PlacedDrafts.Instance(HUT, new BlockPos(0, 65, 4)),
                    PlacedDrafts.at(level, new BlockPos(2, 66, 6)));
        }
    }

    @Test
    void placementIsRefusedForAStaleStampWithoutTheControllerOrInAnotherDimension(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            StructureProject project = Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.wand(game);
            // Saving a rename after this confirm page opened makes the pending placement out of
            // date, so its Generate gets the stale toast after the save's own toast.
            confirming(game);
            project.name = "Hut";
            StructureEditorNetwork.save(project, null);
            game.host().tick(2);
            Game.click(Game.button("Generate"));
            game.host().tick(2);

            confirming(game);
            Game.click(Game.button("Generate"));
            // Hotbar slot 0 is emptied after the confirm click but before the ticks, so the change
            // is already in place when those ticks run.
            game.host().player().getInventory().setItem(0, ItemStack.EMPTY);
            game.host().tick(2);

            // The wand is given back so that this third attempt differs only by the dimension
            // change.
            Jobs8World.wand(game);
            confirming(game);
            Game.click(Game.button("Generate"));
            game.host().changeDimension(Level.NETHER);
            game.host().tick(2);
            // Four toasts in this order: the save, then one refusal per attempt, with no Generated
            // message among them.
            assertEquals(List.of("Saved Hut.", "This placement is out of date. Open it again from the editor.",
                    "This placement is no longer available.", "This placement is no longer available."), game.toasts());
            assertEquals(Blocks.GRASS_BLOCK, game.host().server().overworld().getBlockState(new BlockPos(0, 64, 3))
                    .getBlock());
        }
    }

    /** Starts the projection from the editor page, waits for its ghost, opens the confirm page with sneak and use. */
    private static void confirming(Game game) {
        Jobs8World.openEditor(game);
        Game.click(Game.button("Generate"));
        game.host().moveTo(0.5, 65, 0.5, 0, 30);
        game.until(() -> {
            render();
            return PlacementGhostRenderer.ready();
        }, 2000);
        KineticClientRuntime.setShiftKeyDown(true);
        KineticClientEvents.fireInteraction(new InteractionKeyContext(true, false));
        KineticClientRuntime.setShiftKeyDown(false);
        game.host().tick();
    }

    /** Draws one world frame from the player's eyes. */
    private static void render() {
        // Eye position is the feet plus 1.62, the standing eye height.
        var player = KineticClientRuntime.localPlayer();
        KineticClientEvents.fireLevelRender(new LevelRenderContext(
                new Vec3(player.getX(), player.getY() + 1.62, player.getZ()), 0, 30, 70));
    }
}
