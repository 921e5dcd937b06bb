/*
 * Creates a project named Hut from a selection, edits its settings page, and checks the toast, the
 * project.json on disk, and the values the page shows when reopened. The text fields are taken in
 * order (name, embed, ignored blocks), together with the first dropdown for air. Saves go through
 * the server, and the test ticks the host once before reading the toasts. The embed check comes
 * first, then a full save, then a reopen and a save with a blank name.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs6World.create;
import static dev.dorbetro.realmcontrol.testing.Jobs6World.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** A project's settings page: its fields saved through the server, to disk and back to the editor. */
@ExtendWith(Woven.class)
class ProjectSettingsPageTest {
    @Test
    void settingsPageSavesNameEmbedAirAndIgnoredBlocks(@TempDir Path dir) throws IOException {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            select(game, 0, 0, 5, 5, 3);
            create(game, "Hut");
            Game.click(Game.button("Settings"));
            assertInstanceOf(ProjectSettingsPage.class, Game.page());
            List<KineticTextField> fields = Game.all(KineticTextField.class);
            // An embed as deep as the project is refused on the page: nothing is sent.
            Game.retype(fields.get(1), "3");
            Game.click(Game.button("Save"));
            // One tick is given, and an empty toast list shows that no save happened.
            game.host().tick();
            assertTrue(game.toasts().isEmpty());

            Game.retype(fields.get(0), "Hut Two");
            Game.retype(fields.get(1), "2");
            KineticDropdown air = Game.all(KineticDropdown.class).getFirst();
            Game.click(air);
            // The click lands three button heights below the dropdown's top, on the option that is
            // saved as none and shown as None.
            KineticScreen.click(air.x() + 2, air.y() + 3 * KineticButton.HEIGHT + 2);
            // The comma-separated list is saved as a JSON array of ids.
            Game.retype(fields.get(2), "minecraft:dirt, minecraft:stone");
            Game.click(Game.button("Save"));
            game.host().tick();
            assertEquals(List.of("Saved Hut Two."), game.toasts());
            // The file lies under the project's id, realmcontrol:hut, split into its namespace and
            // path folders, and keeps that id after the rename.
            JsonObject saved = JsonParser.parseString(Files.readString(
                    dir.resolve("game/kineticcore/structure_projects/realmcontrol/hut/project.json"))).getAsJsonObject();
            assertEquals("Hut Two", saved.get("name").getAsString());
            assertEquals(2, saved.get("embed").getAsInt());
            assertEquals("none", saved.get("air").getAsString());
            assertEquals("[\"minecraft:dirt\",\"minecraft:stone\"]", saved.get("ignore_blocks").toString());

            // The project the server sent back fills the page when it opens again.
            assertEquals("Hut Two", EditorClient.projects().getFirst().project().name);
            KineticScreen.key(KeyInput.ESCAPE);
            Game.click(Game.button("Settings"));
            assertEquals(List.of("Hut Two", "2", "minecraft:dirt, minecraft:stone"),
                    Game.all(KineticTextField.class).stream().map(KineticTextField::textValue).toList());
            assertEquals("None", Game.all(KineticDropdown.class).getFirst().text());

            // A blank name falls back to the id.
            Game.retype(Game.all(KineticTextField.class).getFirst(), "");
            Game.click(Game.button("Save"));
            game.host().tick();
            assertEquals("Saved realmcontrol:hut.", game.toasts().getLast());
        }
    }
}
