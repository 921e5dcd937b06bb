/*
 * Exercises test placement of a scanned project around the player, its undo, cancelling both, the
 * refusals, and placement at a chosen corner through the generate packet. Cases drive the editor's
 * Test and Undo Test buttons or send StructureEditorNetwork requests, then wait on toasts. They
 * then check blocks, block entities, tagged entities and the files under
 * world/realmcontrol/test_placement. That folder holds test.json and per-tile undo data while a
 * placement stands, and a finished undo removes it.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket.Kind;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs8World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Test placement of a project around the player, its undo, cancelling and refusals. */
@ExtendWith(Woven.class)
class TestPlacementTest {
    private static final String HUT = "realmcontrol:hut";
    /**
     * Corner where the hut is built and scanned, away from where test placement puts it.
     */
    private static final BlockPos AT = new BlockPos(10, 64, 10);
    /** Where the 5 x 4 x 5 hut (embed 1) lands around the player standing at 0.5, 65, 0.5. */
    private static final BlockPos MIN = new BlockPos(-2, 64, -2);

    @Test
    void testPlacesTheProjectAroundThePlayerAndUndoRestoresTheArea(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            // A chest holding bread goes where the hut's own chest lands, so undo can be checked
            // to restore this block entity exactly, compared through its full saved NBT.
            BlockPos prior = MIN.offset(1, 1, 1);
            level.setBlock(prior, Blocks.CHEST.defaultBlockState(), 3);
            level.getBlockEntity(prior).loadWithComponents(
                    Jobs8World.nbt("{Items:[{Slot:4b,id:\"minecraft:bread\",count:2}]}"), level.registryAccess());
            String before = level.getBlockEntity(prior).saveWithFullMetadata(level.registryAccess()).toString();
            Jobs8World.openEditor(game);
            // Test and Undo Test are each clicked twice before their work starts, in every case
            // here.
            Game.click(Game.button("Test"));
            Game.click(Game.button("Test"));
            // While the placement runs, the frame shows progress and the Stop Test label.
            assertTrue(Jobs8World.frame(game).containsAll(List.of("Test placing… 0%", "Stop Test")));
            game.until(() -> !game.toasts().isEmpty(), 2000);
            // The range runs from MIN to MIN offset by 4, 3, 4.
            assertEquals(List.of("Test-placed realmcontrol:hut from -2, 64, -2 to 2, 67, 2."), game.toasts());
            Path folder = dir.resolve("world/realmcontrol/test_placement");
            assertTrue(Files.isRegularFile(folder.resolve("test.json")));
            // Undo data is stored per tile; this small project has only t_0_0.
            assertTrue(Files.isRegularFile(folder.resolve("undo/t_0_0.bin")));
            assertEquals(Blocks.STONE, level.getBlockState(MIN).getBlock());
            // The placed chest carries the hut's diamonds in place of the bread.
            assertTrue(level.getBlockEntity(prior).saveWithFullMetadata(level.registryAccess()).toString()
                    .contains("minecraft:diamond"));
            assertEquals(Blocks.SPAWNER, level.getBlockState(MIN.offset(2, 1, 1)).getBlock());
            // The hut's pig and cow are placed and tagged as test entities.
            assertEquals(2, tagged(level).size());
            // The first tagged entity's position matches the pig's template position 1.5, 1.0, 2.5
            // added to MIN -2, 64, -2, giving -0.5, 65.0, 0.5.
            assertEquals("[-0.5, 65.0, 0.5]", List.of(tagged(level).getFirst().getX(), tagged(level).getFirst().getY(),
                    tagged(level).getFirst().getZ()).toString());

            Game.click(Game.button("Undo Test"));
            Game.click(Game.button("Undo Test"));
            game.until(() -> game.toasts().size() > 1, 2000);
            // The undo toast counts the tagged entities it removed.
            assertEquals("Removed the test placement of realmcontrol:hut (2 entities removed).", game.toasts().get(1));
            // Grass under the hut comes back, and the spawner cell returns to air.
            assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(MIN).getBlock());
            assertEquals(Blocks.AIR, level.getBlockState(MIN.offset(2, 1, 1)).getBlock());
            assertEquals(before, level.getBlockEntity(prior).saveWithFullMetadata(level.registryAccess()).toString());
            assertTrue(tagged(level).isEmpty());
            // Undo deletes the whole test placement folder, and the button goes back to Test.
            assertFalse(Files.exists(folder));
            assertEquals("Test", Game.button("Test").text());
        }
    }

    @Test
    void cancelStopsAPlacementBeforeTheWorldChangesAndAnUndoThatRunsAgain(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            Jobs8World.openEditor(game);
            Path folder = dir.resolve("world/realmcontrol/test_placement");
            Game.click(Game.button("Test"));
            Game.click(Game.button("Test"));
            // Cancelling before the server's next tick leaves no test.json, no undo.new and the
            // ground untouched.
            cancel(game, "Test placement cancelled.");
            assertFalse(Files.exists(folder.resolve("test.json")));
            assertFalse(Files.exists(folder.resolve("undo.new")));
            assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(MIN).getBlock());

            Game.click(Game.button("Test"));
            Game.click(Game.button("Test"));
            game.until(() -> game.toasts().getLast().startsWith("Test-placed"), 2000);
            Game.click(Game.button("Undo Test"));
            Game.click(Game.button("Undo Test"));
            // A cancelled undo keeps test.json, the placed blocks and both entities, and a second
            // undo then completes.
            cancel(game, "Undo stopped. Run Undo again to finish.");
            assertTrue(Files.isRegularFile(folder.resolve("test.json")));
            assertEquals(Blocks.STONE, level.getBlockState(MIN).getBlock());
            assertEquals(2, tagged(level).size());
            Game.click(Game.button("Undo Test"));
            Game.click(Game.button("Undo Test"));
            game.until(() -> game.toasts().getLast().startsWith("Removed"), 2000);
            assertEquals("Removed the test placement of realmcontrol:hut (2 entities removed).",
                    game.toasts().getLast());
            assertEquals(Blocks.GRASS_BLOCK, level.getBlockState(MIN).getBlock());
            assertFalse(Files.exists(folder));
        }
    }

    @Test
    void testIsRefusedForAMegaProjectOutsideTheBuildHeightAndWhileAnotherTestStands(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            // A single stone block gives the 260 x 2 x 2 wall scan content, and its length exceeds
            // the 256 limit the first refusal names.
            level.setBlock(AT.offset(0, 1, 0), Blocks.STONE.defaultBlockState(), 3);
            Jobs8World.scan(game, "realmcontrol:wall", AT.offset(0, 1, 0), AT.offset(259, 2, 1));
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            StructureEditorNetwork.request(Kind.TEST_PLACE, "realmcontrol:wall", "");
            // At Y 318 the hut, embedded one block, would span Y 317 to 320, which the refusal
            // reports as outside the build height.
            game.host().moveTo(0.5, 318, 0.5, 0, 0);
            StructureEditorNetwork.request(Kind.TEST_PLACE, HUT, "");
            game.host().tick(2);
            game.host().moveTo(0.5, 65, 0.5, 0, 0);
            // Back at Y 65 the placement succeeds; waiting for the third toast makes sure it
            // stands before the next request.
            StructureEditorNetwork.request(Kind.TEST_PLACE, HUT, "");
            game.until(() -> game.toasts().size() > 2, 2000);
            // Requested while the first test placement still stands, so it is refused until that
            // one is undone.
            StructureEditorNetwork.request(Kind.TEST_PLACE, HUT, "");
            game.host().tick(2);
            // The toasts are expected in request order, one per request.
            assertEquals(List.of("Test placement only works for structures up to 256 × 256 blocks.",
                    "The test placement would reach from Y 317 to Y 320, outside the build height.",
                    "Test-placed realmcontrol:hut from -2, 64, -2 to 2, 67, 2.",
                    "Undo the test placement of realmcontrol:hut first."), game.toasts());
        }
    }

    @Test
    void generatePacketPlacesTheProjectAtACornerInChunksNotYetLoaded(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            ServerLevel level = game.host().server().overworld();
            Jobs8World.house(game, AT, 5, 4, 5);
            Jobs8World.scan(game, HUT, AT, AT.offset(4, 3, 4));
            BlockPos far = new BlockPos(1000, 70, 1000);
            assertFalse(level.hasChunkAt(far));
            // From Y 317 the 4-tall hut would leave the build height, so this is refused.
            StructureEditorNetwork.generate(HUT, new BlockPos(0, 317, 0));
            // The generate places the hut with its minimum corner at the given position, in a
            // chunk not loaded beforehand.
            StructureEditorNetwork.generate(HUT, far);
            // Sent while the previous generate is still running, so it is refused.
            StructureEditorNetwork.generate(HUT, far);
            game.until(() -> game.toasts().size() > 2, 2000);
            assertEquals(List.of(
                    "The structure doesn't fit there: it would go outside the build height or the world border.",
                    "Another placement is running. Wait for it to finish.",
                    "Generated realmcontrol:hut from 1000, 70, 1000 to 1004, 73, 1004."), game.toasts());
            // The corner cells hold stone and glass, the hut's own corner blocks.
            assertEquals(Blocks.STONE, level.getBlockState(far).getBlock());
            assertEquals(Blocks.GLASS, level.getBlockState(far.offset(4, 3, 4)).getBlock());
            assertEquals(2, level.getEntities(null, new AABB(1000, 70, 1000, 1005, 74, 1005), e -> true).size());
            // The two generated entities inside the box carry no test-placement tag.
            assertTrue(tagged(level).isEmpty());
        }
    }

    /** Sends what Stop Test sends, before the server's next tick, and waits for the message. */
    private static void cancel(Game game, String message) {
        StructureEditorNetwork.request(Kind.CANCEL_SCAN, HUT, "");
        // Only a last toast equal to the message ends the wait, so earlier toasts do not satisfy
        // it.
        game.until(() -> !game.toasts().isEmpty() && game.toasts().getLast().equals(message), 2000);
    }

    /**
     * Collects every entity in the level that TestPlacement.tagged marks, to count and locate
     * test-placed mobs.
     */
    private static List<Entity> tagged(ServerLevel level) {
        List<Entity> found = new ArrayList<>();
        level.getAllEntities().forEach(entity -> {
            if (TestPlacement.tagged(entity)) found.add(entity);
        });
        return found;
    }
}
