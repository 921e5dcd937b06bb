/*
 * Tests the typed-coordinates route into placement. During a projection the K key opens a page of
 * three number fields seeded from the current anchor, and its buttons refill them from a scanned
 * corner, the original spot or the aim. Preview in world turns the typed corner into a locked
 * projection, and Generate here leads to the same confirm page and placement as the in-world flow.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.client.input.KineticKeyBindings;
import dev.dorbetro.realmcontrol.structure.client.PlacementProjection;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs8World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The coordinates page of a projection: filling the corner, previewing there and generating at it. */
@ExtendWith(Woven.class)
class GenerateStructurePageTest {
    private static final BlockPos AT = new BlockPos(10, 64, 10);

    @Test
    void keyKOpensTheCoordinatesWhichFillPreviewAndGenerateAtTheTypedCorner(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs8World.house(game, AT, 5, 4, 5);
            // The scan is given its corners in reverse order, the far corner first.
            Jobs8World.scan(game, "realmcontrol:hut", AT.offset(4, 3, 4), AT);
            Jobs8World.wand(game);
            Jobs8World.openEditor(game);
            Game.click(Game.button("Generate"));
            game.host().moveTo(0.5, 65, 0.5, 0, 30);
            game.host().tick();
            // K is consumed while projecting; the page replaces the projection and starts from the
            // aimed anchor 0, 65, 3.
            assertTrue(KineticKeyBindings.press(KineticKeyBindings.Key.K));
            assertInstanceOf(GenerateStructurePage.class, Game.page());
            assertFalse(PlacementProjection.active());
            assertEquals(List.of(0, 65, 3), fields());
            // Corner A fills in the first corner passed to the scan, 14, 67, 14, while Original
            // spot gives 10, 64, 10, the low corner where the house stands.
            Game.click(Game.button("Corner A"));
            assertEquals(List.of(14, 67, 14), fields());
            Game.click(Game.button("Original spot"));
            assertEquals(List.of(10, 64, 10), fields());
            game.host().moveTo(0.5, 65, 0.5, 0, 60);
            Game.click(Game.button("Where I look"));
            assertEquals(List.of(0, 65, 1), fields());
            List<KineticNumberField> xyz = Game.all(KineticNumberField.class);
            // Only x and z are retyped and y keeps 65, so the preview anchor is 20, 65, -20 and
            // starts locked.
            Game.retype(xyz.get(0), "20");
            Game.retype(xyz.get(2), "-20");
            Game.click(Game.button("Preview in world"));
            assertTrue(PlacementProjection.locked());
            assertEquals(new BlockPos(20, 65, -20), PlacementProjection.anchor());

            assertTrue(KineticKeyBindings.press(KineticKeyBindings.Key.K));
            Game.retype(Game.all(KineticNumberField.class).get(0), "30");
            // The end corner is the typed corner plus 4, 3, 4: from 30, 65, -20 that is 34, 68,
            // -16.
            Game.click(Game.button("Generate here"));
            assertTrue(KineticScreen.render().texts()
                    .contains("Generate realmcontrol:hut from 30, 65, -20 to 34, 68, -16?"));
            Game.click(Game.button("Generate"));
            game.until(() -> !game.toasts().isEmpty(), 2000);
            assertEquals(List.of("Generated realmcontrol:hut from 30, 65, -20 to 34, 68, -16."), game.toasts());
            // The house's spawner lands at 32, 66, -19, offset 2, 1, 1 from the placed corner.
            assertEquals(Blocks.SPAWNER, game.host().server().overworld().getBlockState(new BlockPos(32, 66, -19))
                    .getBlock());
        }
    }

    private static List<Integer> fields() {
        // Values come in the order Game.all returns the fields, which these assertions read as x,
        // y, z.
        return Game.all(KineticNumberField.class).stream().map(KineticNumberField::getIntValue).toList();
    }
}
