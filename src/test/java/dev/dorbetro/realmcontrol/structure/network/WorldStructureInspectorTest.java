package dev.dorbetro.realmcontrol.structure.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.realmcontrol.structure.client.gui.BlockEditPage;
import dev.dorbetro.realmcontrol.structure.client.gui.MarkersPage;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs9World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Ctrl+right-click with the controller on a generated structure or a placed draft opens it in the editor. */
@ExtendWith(Woven.class)
class WorldStructureInspectorTest {
    /**
     * The id a scan of realmcontrol:camp is stored under: the namespace becomes
     * realmcontrol_edits, and the source namespace and path are joined by an underscore.
     */
    private static final String CAMP = "realmcontrol_edits:realmcontrol_camp";

    /** A camp (stone, glass, stone) starting in every chunk of even x and z, one block above the grass. */
    private static Game camp(Path dir) {
        // The size is 3, 1, 2. Each int[] reads as x, y, z and a palette index, so the glass
        // (index 1) is at 1, 0, 0, and the stone at 0, 0, 0 and 2, 0, 1.
        Jobs9World.publish(dir.resolve("world"), "realmcontrol:camp", "minecraft:plains", new int[] {3, 1, 2},
                List.of("minecraft:stone", "minecraft:glass"),
                List.of(new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 1}, new int[] {2, 0, 1, 0}), 2);
        Game game = Game.start(dir, PermissionLevel.GAMEMASTERS);
        Jobs9World.holdController(game);
        return game;
    }

    /** Looks from the south at the camp's glass at 33, 66, 0 and ctrl+right-clicks it. */
    private static void inspectCampGlass(Game game) {
        // Yaw 180 faces north, toward z 0, and pitch 20 looks slightly down. Worked position of
        // the glass: the camp in chunk 2 starts at block x 32, plus local x 1, gives 33.
        game.host().moveTo(33.5, 66, 4.5, 180, 20);
        // Clears any forced hit, so the click aims where the player looks and not at an entity set
        // by an earlier step.
        KineticClientRuntime.setHitResult(null);
        Jobs9World.ctrlUse();
    }

    @Test
    void ctrlUseOnAGeneratedStructureOpensTheClickedBlock(@TempDir Path dir) {
        try (Game game = camp(dir)) {
            inspectCampGlass(game);
            // The structure is scanned into a project first, then opened on a window around the glass.
            game.until(() -> Game.page() instanceof BlockEditPage, 3000);
            assertTrue(KineticScreen.render().texts().containsAll(
                    List.of("Block at 1, 0, 0 in the structure", "Now: minecraft:glass")));
            StructureProject project = ProjectStore.load(CAMP);
            assertEquals(List.of("realmcontrol:camp", 3, 1, 2), List.of(project.sourceStructure, project.size[0],
                    project.size[1], project.size[2]));
        }
    }

    @Test
    void placedDraftReopensAndAnythingElseNeedsASelectionAndTheController(@TempDir Path dir) {
        try (Game game = camp(dir)) {
            inspectCampGlass(game);
            game.until(() -> Game.page() instanceof BlockEditPage, 3000);
            KineticGui.closeScreen();
            // Clicked again, the placed draft reopens its own project: no second scan.
            inspectCampGlass(game);
            game.until(() -> Game.page() instanceof BlockEditPage, 3000);
            // No second project with the suffix _2 means the second click did not scan again.
            assertNull(ProjectStore.load(CAMP + "_2"));
            KineticGui.closeScreen();

            // A pig that walked into the placed draft after its scan matches no marker: the entities list opens.
            var level = game.host().server().overworld();
            Entity pig = EntityType.PIG.create(level);
            // 32.5, 1.5 lies inside the placed draft in chunk 2, which covers x 32 to 34 and z 0
            // to 1.
            pig.setPos(32.5, 66, 1.5);
            level.addFreshEntity(pig);
            KineticClientRuntime.setHitResult(new EntityHitResult(pig));
            Jobs9World.ctrlUse();
            game.until(() -> Game.page() instanceof MarkersPage, 3000);
            assertEquals("entities", Game.all(KineticDropdown.class).getFirst().selectedValue());
            KineticGui.closeScreen();

            // A cow on a plank, not part of a structure, and no selection around it.
            level.setBlock(new BlockPos(9, 65, 9), Blocks.OAK_PLANKS.defaultBlockState(), 3);
            Entity cow = EntityType.COW.create(level);
            cow.setPos(9.5, 66, 9.5);
            level.addFreshEntity(cow);
            KineticClientRuntime.setHitResult(new EntityHitResult(cow));
            Jobs9World.ctrlUse();
            game.until(() -> !game.toasts().isEmpty(), 20);
            assertEquals(List.of("This spot is not part of a known structure. Select a region around it first."),
                    game.toasts());

            // Without the controller in hand nothing happens.
            Jobs9World.select(new BlockPos(8, 65, 8), new BlockPos(11, 66, 11));
            // Emptying slot 0 takes the controller out of the player's hand.
            KineticClientRuntime.localPlayer().getInventory().setItem(0, ItemStack.EMPTY);
            Jobs9World.ctrlUse();
            game.host().tick(20);
            assertNull(Game.page());

            // Within the selection the entity is scanned with it and opened in focus.
            Jobs9World.holdController(game);
            Jobs9World.ctrlUse();
            game.until(() -> Game.page() instanceof MarkersPage, 3000);
            List<String> texts = KineticScreen.render().texts();
            assertTrue(texts.contains("realmcontrol_edits:selection — Markers"), texts::toString);
            // Position of the cow relative to the selection corner 8, 65, 8: 9.5 - 8 = 1.5, 66 -
            // 65 = 1.0, 9.5 - 8 = 1.5.
            assertTrue(texts.stream().anyMatch(text -> text.toLowerCase(Locale.ROOT).endsWith("cow at 1.5, 1.0, 1.5")),
                    texts::toString);
        }
    }
}
