/*
 * Tests the client's preview requests end to end. Answers is a StructurePreviewClient listener
 * that records whichever result or failure message arrives, and each test checks those answers
 * against a game started in a temporary world. Cases cover the editor's project preview and block
 * clicks, and sampling a registered structure with missing blocks. They also cover the client
 * cache and its clearing on rejoin, refusals with their messages, and a placement request dropped
 * when the player changes dimension while the worker is busy.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticStructureView;
import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.client.gui.BlockEditPage;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs9World;
import dev.dorbetro.realmcontrol.testing.Woven;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructurePreviewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Structure previews asked for by the client, answered by the server's worker in parts through WorldGenNetwork. */
@ExtendWith(Woven.class)
class StructurePreviewTest {
    /** What a preview request ended with: the result, or the failure's text. */
    private static final class Answers implements StructurePreviewClient.Listener {
        /**
         * Results and failure texts land in one list in arrival order. Tests read only the first
         * entry, and an empty list means no answer yet.
         */
        final List<Object> got = new ArrayList<>();

        static Answers ask(String id, int variant) {
            Answers answers = new Answers();
            // The listener may be called inside request itself when the client cache already holds
            // the answer, so got can be read right after ask returns without any tick.
            StructurePreviewClient.request(id, variant, answers);
            return answers;
        }

        Object await(Game game) {
            game.until(() -> !got.isEmpty(), 3000);
            // Returns the first answer: a Result on success or the failure's text, which callers
            // cast or compare.
            return got.getFirst();
        }

        /**
         * Progress shares are ignored; only the final answer matters to these tests.
         */
        @Override
        public void progress(float share) {
        }

        @Override
        public void finished(StructurePreviewClient.Result result) {
            got.add(result);
        }

        @Override
        public void failed(Component message) {
            // Stored as plain text so tests can compare it with expected message strings.
            got.add(message.getString());
        }
    }

    /** A 2 x 2 x 1 template of stone with one block this server lacks, in the Nether. */
    private static void odd(Path dir, String id) {
        Jobs9World.publish(dir.resolve("world"), id, "minecraft:nether_wastes", new int[] {2, 2, 1},
                List.of("minecraft:stone", "realmcontrol:no_such_block"), Jobs9World.WELL, 0);
    }

    @Test
    void editorShowsAProjectAndAWindowAroundAClickedBlock(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs9World.hut(game, "realmcontrol:hut", 10, 10);
            game.command("/kt structure");
            KineticStructureView view = Game.all(KineticStructureView.class).getFirst();
            game.until(() -> view.snapshot() != null, 3000);
            KineticBlockSnapshot shown = view.snapshot();
            // The hut is 3 wide, 2 high and 2 deep, with 7 non-air blocks.
            assertEquals(List.of(3, 2, 2, 7),
                    List.of(shown.sizeX(), shown.sizeY(), shown.sizeZ(), shown.nonAirCount()));
            assertEquals("minecraft:glass", shown.paletteName(shown.index(1, 1, 0)));
            // A click on the glass column asks for a window of the project around it, then edits the glass.
            double cell = Math.min(view.width() / 3.0, view.height() / 2.0);
            // The cell size is the smaller of width/3 and height/2, matching the snapshot's 3 by 2
            // face. A point 1.5 cells right and 0.5 cells down is the centre of the middle
            // column's top cell, which the test expects to be the glass at 1, 1, 0.
            KineticScreen.click(view.x() + cell * 1.5, view.y() + cell * 0.5);
            game.until(() -> Game.page() instanceof BlockEditPage, 3000);
            assertTrue(KineticScreen.render().texts().containsAll(
                    List.of("Block at 1, 1, 0 in the structure", "Now: minecraft:glass")));
        }
    }

    @Test
    void registeredStructureIsSampledWithItsMissingBlocksAndServedAgainFromTheCache(@TempDir Path dir) {
        odd(dir, "realmcontrol:odd");
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            var result = (StructurePreviewClient.Result) Answers.ask("realmcontrol:odd", 0).await(game);
            var info = result.info();
            assertEquals(List.of("realmcontrol:odd", 1, 2, 2, 1), List.of(info.structureId(), info.pieces(),
                    info.sizeX(), info.sizeY(), info.sizeZ()));
            // Missing blocks are counted per block id, and one position uses the unknown block.
            assertEquals(Map.of("realmcontrol:no_such_block", 1L), info.missing());
            KineticBlockSnapshot snapshot = result.snapshot();
            assertEquals("minecraft:stone", snapshot.paletteName(snapshot.index(0, 1, 0)));
            assertEquals(2, snapshot.nonAirCount());
            // Asked again, the client's cache answers before any tick.
            assertSame(result, Answers.ask("realmcontrol:odd", 0).got.getFirst());
            // The default variant's sample is drawn as the structure's thumbnail too.
            Path cache = dir.resolve("game/kineticcore/cache/structure_thumbnails");
            // The thumbnail cache has its folder read as the first listed entry, and the wait
            // lasts until realmcontrol/odd.png exists under it.
            game.until(() -> cache.toFile().list() != null
                    && Files.exists(cache.resolve(cache.toFile().list()[0]).resolve("realmcontrol/odd.png")), 3000);
            // After leaving the world the cache no longer answers.
            game.host().rejoin();
            // Read without waiting, so this only shows that the cache gave no immediate answer
            // after the rejoin.
            assertTrue(Answers.ask("realmcontrol:odd", 0).got.isEmpty());
        }
    }

    @Test
    void previewsAreRefusedWithTheirReasonsAndServedFromTheServersSample(@TempDir Path dir) {
        odd(dir, "realmcontrol:pit");
        Jobs9World.mega(dir.resolve("world"), "realmcontrol:tower");
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:hollow", "minecraft:plains", new int[] {1, 1, 1},
                List.of("minecraft:stone"), List.of(), 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            assertEquals("Unknown structure.", Answers.ask("realmcontrol:nothing", 0).await(game));
            assertEquals("This mega structure has no stored draft to preview.",
                    Answers.ask("realmcontrol:tower", 0).await(game));
            assertEquals("Could not generate a layout for this structure.",
                    Answers.ask("realmcontrol:hollow", 0).await(game));
            Jobs9World.hut(game, "realmcontrol:shed", 10, 10);
            // A project-prefixed id with an @ position suffix is answered as unknown.
            assertEquals("Unknown structure.", Answers.ask("project:realmcontrol:shed@3,0,0", 0).await(game));

            // The catalog's thumbnail samples the pit on the worker; the preview is then served from that sample.
            game.command("/kt structure");
            Game.click(Game.button("Structure Catalog"));
            game.until(() -> !KineticScreen.render().textures().isEmpty(), 3000);
            var served = (StructurePreviewClient.Result) Answers.ask("realmcontrol:pit", 0).await(game);
            assertEquals("realmcontrol:pit", served.info().structureId());

            game.host().player().setPermissionLevel(PermissionLevel.MODERATORS);
            // After dropping to moderator level, a request for variant 1 gets neither a result nor
            // a failure, even after 200 ticks.
            Answers refused = Answers.ask("realmcontrol:pit", 1);
            game.host().tick(200);
            assertEquals(List.of(), refused.got);
        }
    }

    @Test
    void placementPreviewStopsWhenThePlayerLeavesItsWorld(@TempDir Path dir) throws InterruptedException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs9World.hut(game, "realmcontrol:ghost", 10, 10);
            // The worker is kept busy, so the placement job waits in its queue while the player leaves.
            CountDownLatch busy = new CountDownLatch(1);
            // The queued task blocks the worker on the latch, so the placement request below
            // cannot be handled until countDown.
            StructurePreviewService.later(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            // The placement ghost's request: answered only to the world and connection that asked.
            Answers stopped = Answers.ask("project:realmcontrol:ghost", -1);
            // One tick sends the request to the server before the dimension change.
            game.host().tick();
            game.host().changeDimension(Level.NETHER);
            // The latch is released only after the move to the Nether, so the waiting job runs for
            // a player no longer in the world that asked.
            busy.countDown();
            game.host().tick(200);
            // Ticks, a short sleep for the worker thread and more ticks give any answer time to
            // arrive before the test asserts that none did.
            Thread.sleep(50);
            game.host().tick(20);
            assertEquals(List.of(), stopped.got);
            // A fresh request from the new world is answered normally, with the hut's 7 non-air
            // blocks.
            var result = (StructurePreviewClient.Result) Answers.ask("project:realmcontrol:ghost", -1).await(game);
            assertEquals(7, result.snapshot().nonAirCount());
        }
    }
}
