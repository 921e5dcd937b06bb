/*
 * Checks structure thumbnails from request to screen. The server draws a picture, and the client
 * caches it as a file under the game folder. The client then uploads it as a runtime texture that
 * pages draw. Helpers open the catalog with a search, draw the page until a single new texture
 * appears, and locate a cached file. Tests cover the first drawing, redrawing a project after a
 * rescan, and reading files back after a rejoin. They also cover structures with nothing to draw
 * and moderators, who get no pictures.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticRuntimeTextures;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticTexture;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs9World;
import dev.dorbetro.realmcontrol.testing.Woven;
import dev.dorbetro.realmcontrol.worldgen.client.gui.WorldGenPage;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;
import dev.dorbetro.realmcontrol.worldgen.preview.client.StructureThumbnailClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails of the structures a page shows: drawn by the server, cached on disk, uploaded as textures. */
@ExtendWith(Woven.class)
class StructureThumbnailTest {
    /**
     * Compared with the first four bytes of a cached thumbnail file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /** The one picture the page on screen draws, drawing the page until it has one other than old. */
    private static KineticTexture picture(Game game, KineticTexture old) {
        game.until(() -> {
            List<KineticTexture> shown = KineticScreen.render().textures();
            // Exactly one texture is required, so the page must show a single thumbnail; passing
            // null as old accepts any texture.
            return shown.size() == 1 && !shown.getFirst().equals(old);
        }, 3000);
        return KineticScreen.render().textures().getFirst();
    }

    /** The cached picture of an id's path under the cache folder of this world, seed, packs and mods. */
    private static Path cached(Path dir, String path) throws IOException {
        try (Stream<Path> folders = Files.list(dir.resolve("game/kineticcore/cache/structure_thumbnails"))) {
            // The first listed folder is taken, so a test should produce only one. orElseThrow
            // fails when no folder has been written yet.
            return folders.findFirst().orElseThrow().resolve(path);
        }
    }

    private static void catalog(Game game, String search) {
        game.command("/kt structure");
        Game.click(Game.button("Structure Catalog"));
        game.until(() -> Game.page() instanceof WorldGenPage, 20);
        // No row is clicked, so the rows and their thumbnails stay on the catalog page.
        Game.retype(Game.all(KineticTextField.class).getFirst(), search);
    }

    @Test
    void catalogRowsShowPicturesDrawnByTheServer(@TempDir Path dir) throws IOException {
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:well", "minecraft:plains", new int[] {2, 2, 1},
                List.of("minecraft:stone", "minecraft:glass"), Jobs9World.WELL, 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            catalog(game, "well");
            // Checked right after opening, before any picture has arrived.
            assertTrue(KineticScreen.render().texts().contains("…"), "a placeholder while it is drawn");
            KineticTexture texture = picture(game, null);
            // Thumbnails are uploaded at 96 by 96 pixels.
            assertEquals(List.of(96, 96), List.of(texture.textureWidth(), texture.textureHeight()));
            assertTrue(KineticRuntimeTextures.live().containsValue(texture));
            assertFalse(KineticScreen.render().texts().contains("…"));
            byte[] png = Files.readAllBytes(cached(dir, "realmcontrol/well.png"));
            assertArrayEquals(PNG, Arrays.copyOf(png, 4));
        }
    }

    @Test
    void projectPictureIsDrawnAnewAfterARescan(@TempDir Path dir) throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs9World.hut(game, "realmcontrol:cabin", 10, 10);
            game.command("/kt structure");
            KineticTexture first = picture(game, null);
            // Project pictures are cached under +drafts, apart from the paths of registered
            // structures.
            Path file = cached(dir, "+drafts/realmcontrol/cabin.png");
            byte[] before = Files.readAllBytes(file);
            // Replaces one block inside the cabin's area so the rescan sees new content.
            game.host().server().overworld().setBlock(new BlockPos(10, 66, 11), Blocks.STONE.defaultBlockState(), 3);
            Game.click(Game.button("Rescan"));
            // Rescan is clicked twice in a row, and the check after it still expects exactly one
            // new picture.
            Game.click(Game.button("Rescan"));
            // The editor stays open: the rescanned project's picture replaces the old one there.
            KineticTexture second = picture(game, first);
            // The old texture is released when it is replaced, and the cached file is rewritten.
            assertFalse(KineticRuntimeTextures.live().containsValue(first));
            assertTrue(KineticRuntimeTextures.live().containsValue(second));
            assertFalse(Arrays.equals(before, Files.readAllBytes(file)));
        }
    }

    @Test
    void picturesComeFromDiskAfterARestartAndNotForStructuresThatDrawNothingOrForModerators(@TempDir Path dir)
            throws IOException, InterruptedException {
        Path world = dir.resolve("world");
        Jobs9World.publish(world, "realmcontrol:well", "minecraft:plains", new int[] {2, 2, 1},
                List.of("minecraft:stone", "minecraft:glass"), Jobs9World.WELL, 0);
        Jobs9World.publish(world, "realmcontrol:hollow", "minecraft:plains", new int[] {1, 1, 1},
                List.of("minecraft:stone"), List.of(), 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            // hollow was published with no blocks. StructureThumbnailClient.none then reports the
            // server's empty answer for it, and no placeholder is drawn.
            catalog(game, "hollow");
            // An empty answer: the row keeps its square, without the placeholder.
            game.until(() -> KineticScreen.render() != null
                    && StructureThumbnailClient.none("realmcontrol:hollow"), 3000);
            assertFalse(KineticScreen.render().texts().contains("…"));

            catalog(game, "well");
            picture(game, null);
            Path file = cached(dir, "realmcontrol/well.png");
            // Setting the modification time to 0 marks the file, because a redraw would write it
            // again and change that time.
            Files.setLastModifiedTime(file, FileTime.fromMillis(0));
            game.host().rejoin();
            catalog(game, "well");
            picture(game, null);
            assertEquals(0, Files.getLastModifiedTime(file).toMillis(), "read back, not drawn again");

            game.host().rejoin();
            catalog(game, "well");
            // Permission is lowered and the file deleted while the catalog is open; the editor is
            // then asked for directly.
            game.host().player().setPermissionLevel(PermissionLevel.MODERATORS);
            Files.delete(file);
            var page = Game.page();
            WorldGenNetwork.requestOpenEditor();
            // Four rounds of rendering, 60 ticks and a 100 ms sleep give any picture or page
            // change time to appear before the checks.
            for (int i = 0; i < 4; i++) {
                KineticScreen.render();
                game.host().tick(60);
                Thread.sleep(100);
            }
            assertTrue(KineticScreen.render().textures().isEmpty());
            assertFalse(Files.exists(file));
            // No empty answer is recorded either, so the moderator gets no reply at all for well.
            assertFalse(StructureThumbnailClient.none("realmcontrol:well"));
            assertSame(page, Game.page(), "no catalog for a moderator either");
        }
    }
}
