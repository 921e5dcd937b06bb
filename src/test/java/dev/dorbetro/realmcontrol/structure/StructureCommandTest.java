package dev.dorbetro.realmcontrol.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.launch.KineticLauncher;
import dev.dorbetro.realmcontrol.structure.client.gui.StructureEditorPage;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the loader starts it: the /kt structure commands, run by players of both ranks. */
@ExtendWith(Woven.class)
class StructureCommandTest {
    private static KineticLauncher start(Path dir, PermissionLevel level) {
        System.setProperty("kinetic.gameDir", dir.resolve("game").toString());
        System.setProperty("kinetic.configDir", dir.resolve("config").toString());
        KineticGui.closeScreen();
        return KineticLauncher.start(dir.resolve("world"), level);
    }

    private static List<String> newMessages(int from) {
        List<Component> messages = KineticClientRuntime.messages();
        return messages.subList(from, messages.size()).stream().map(Component::getString).toList();
    }

    @Test
    void gamemasterGetsTheControllerAndOpensTheEditor(@TempDir Path dir) {
        try (KineticLauncher game = start(dir, PermissionLevel.GAMEMASTERS)) {
            int seen = KineticClientRuntime.messages().size();
            game.command("/kt structure wand");
            assertTrue(game.player().getInventory().getItem(0).is(StructureEditorModule.CONTROLLER.get()));
            game.command("/kt help");
            game.command("/kt structure");
            game.tick();
            assertEquals(List.of("You were given a Structure Controller.", "/kt structure - Open the structure editor",
                    "/kt structure wand - Get a Structure Controller"), newMessages(seen));
            assertInstanceOf(StructureEditorPage.class, KineticGui.currentPage());
            assertTrue(KineticScreen.render().texts().contains("No projects yet"));
        }
    }

    @Test
    void playerBelowGamemasterCannotOpenTheEditor(@TempDir Path dir) {
        try (KineticLauncher game = start(dir, PermissionLevel.MODERATORS)) {
            int seen = KineticClientRuntime.messages().size();
            game.command("/kt help");
            game.command("/kt structure");
            game.tick();
            assertNull(KineticGui.currentPage());
            List<String> messages = newMessages(seen);
            assertEquals(1, messages.size());
            assertTrue(messages.getFirst().startsWith("Unknown"));
        }
    }
}
