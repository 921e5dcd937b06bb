/*
 * Starts the mod in a Game with one player at a given permission level, runs /kt commands and
 * checks chat messages, inventory and the open page. A gamemaster gets the controller and the
 * editor page. A moderator sees neither the help lines nor the command.
 */
package dev.dorbetro.realmcontrol.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.realmcontrol.structure.client.gui.StructureEditorPage;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the loader starts it: the /kt structure commands, run by players of both ranks. */
@ExtendWith(Woven.class)
class StructureCommandTest {
    @Test
    void gamemasterGetsTheControllerAndOpensTheEditor(@TempDir Path dir) {
        // The wand lands in hotbar slot 0, and help lists exactly the two structure commands after
        // the wand message.
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            game.command("/kt structure wand");
            assertTrue(game.host().player().getInventory().getItem(0).is(StructureEditorModule.CONTROLLER.get()));
            game.command("/kt help");
            game.command("/kt structure");
            // One host tick runs before the page is checked, and the page must then be the editor
            // with its empty-project text.
            game.host().tick();
            assertEquals(List.of("You were given a Structure Controller.", "/kt structure - Open the structure editor",
                    "/kt structure wand - Get a Structure Controller"), game.messages());
            assertInstanceOf(StructureEditorPage.class, Game.page());
            assertTrue(KineticScreen.render().texts().contains("No projects yet"));
        }
    }

    @Test
    void playerBelowGamemasterCannotOpenTheEditor(@TempDir Path dir) {
        // Both commands together yield a single message starting with "Unknown": help shows no
        // structure lines to this rank, and the page stays closed.
        try (Game game = Game.start(dir, PermissionLevel.MODERATORS)) {
            game.command("/kt help");
            game.command("/kt structure");
            game.host().tick();
            assertNull(Game.page());
            List<String> messages = game.messages();
            assertEquals(1, messages.size());
            assertTrue(messages.getFirst().startsWith("Unknown"));
        }
    }
}
