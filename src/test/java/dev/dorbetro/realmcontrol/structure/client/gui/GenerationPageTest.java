/*
 * Drives the structure editor's generation page through a running game in a temporary world, then
 * checks what the project store holds afterwards. Each test starts a game with gamemaster
 * permission, scans the test world's structure, and opens the page with the structure command and
 * the Generation button. The field helper then types into form rows. One test checks that a full
 * set of settings is saved as one exact JSON string and returns to the page when the server opens
 * it. The other checks that refused values leave the page, the toasts and the stored JSON
 * unchanged, and that a valid save of a published project keeps it published.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.choose;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.control;
import static dev.dorbetro.realmcontrol.testing.Jobs7World.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.publish.Publisher;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The generation page and its biome picker: the settings saved with the project, and the values refused. */
@ExtendWith(Woven.class)
class GenerationPageTest {
    /** Types into the field of the generation form's row (0 is the dimension row). */
    private static void field(int row, int x, String text) {
        // The field's y is 32 plus 22 per row, so row 2 sits at 76 and row 8 at 208. The x picks
        // the field within a row: row 8 has one field at 122 and another at 232.
        Game.retype(control(KineticTextField.class, x, 32 + 22 * row), text);
    }

    private static String generation() {
        // Reads the stored project's generation settings back as compact JSON text, so a whole
        // settings block compares as one string, both against a literal and against a snapshot
        // taken earlier.
        return ProjectStore.load(ID).generation.toJson().toString();
    }

    /**
     * The page counts as loaded once its biome summary text appears. The cast requires the current
     * page to be a GenerationPage by then.
     */
    private static GenerationPage open(Game game) {
        game.command("/kt structure");
        Game.click(Game.button("Generation"));
        game.until(() -> texts().contains("Generates in 1 biomes:"), 20);
        return (GenerationPage) Game.page();
    }

    @Test
    void savedSettingsAndBiomesComeBackInTheProject(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            open(game);
            // The saved JSON below expects enabled to be false after this click.
            Game.click(Game.button("Enabled"));
            choose(120, 30, 2);
            // Rows 2 to 5 take the values that come back as spacing 40, separation 20, frequency
            // 0.25 and salt -77. Later, row 6 takes offset -3 and row 8 takes the exclusion set
            // and its 8 chunks.
            field(2, 122, "40");
            field(3, 122, "20");
            field(4, 122, "0.25");
            field(5, 122, "-77");
            choose(120, 162, 1);
            field(6, 224, "-3");
            choose(120, 184, 1);
            // The id is typed in mixed case and saved as minecraft:villages, so the page stores it
            // in lower case.
            field(8, 122, "Minecraft:Villages");
            field(8, 232, "8");
            // The picker starts on the chosen dimension; with all dimensions shown (the three
            // dimension tags first, then the biomes), a left click includes a biome and a right
            // click excludes one.
            Game.click(Game.button("All biomes"));
            // The nether biome is listed only after All biomes is pressed, because the picker
            // first shows only the chosen dimension.
            assertTrue(texts().contains("minecraft:nether_wastes"));
            choose(268, 28, 0);
            // The two list clicks are 32 pixels apart. The saved JSON shows that the left click
            // included minecraft:nether_wastes and the right click excluded minecraft:the_end.
            KineticScreen.click(10, 104);
            KineticScreen.click(10, 136, MouseInput.RIGHT);
            assertTrue(texts().containsAll(List.of("Include", "Exclude")));
            // Apply hands the picker's choices back to the form; Save then sends the form.
            Game.click(Game.button("Apply"));
            Game.click(Game.button("Save"));
            // The save goes through the server, so the store is read only after its toast arrives.
            game.until(() -> game.toasts().contains("Saved Jobs Seven."), 20);
            assertEquals("{\"enabled\":false,\"dimensions\":[\"minecraft:the_nether\"],"
                    + "\"include\":[\"minecraft:nether_wastes\"],\"exclude\":[\"minecraft:the_end\"],\"spacing\":40,"
                    + "\"separation\":20,\"frequency\":0.25,\"salt\":-77,\"height\":\"absolute\",\"offset\":-3,"
                    + "\"rotate\":true,\"terrain\":\"bury\",\"step\":\"surface_structures\","
                    + "\"exclusion_set\":\"minecraft:villages\",\"exclusion_chunks\":8,\"foundation\":\"fill_clear\","
                    + "\"foundation_block\":\"minecraft:stone\",\"suppress_others\":true}", generation());

            // OPEN_GENERATION opens the page on the project the server answers with.
            game.command("/kt structure");
            // The request makes the server answer with the stored project. The texts checked below
            // therefore come from the reloaded settings, with the enabled flag shown as Disabled
            // and the biomes as counts.
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.OPEN_GENERATION, ID, "");
            game.until(() -> Game.page() instanceof GenerationPage, 20);
            assertTrue(texts().containsAll(List.of("Disabled", "40", "20", "0.25", "-77", "Fixed Y", "Bury",
                    "minecraft:villages", "1 included, 1 excluded")));
        }
    }

    @Test
    void invalidValuesAreNotSaved(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // Snapshot of the stored settings before any edit; every refused save below must leave
            // the store equal to it.
            String before = generation();
            GenerationPage page = open(game);
            // Each triple fills spacing, separation and frequency: spacing equal to separation, an
            // empty spacing, a frequency of 1.5, and a frequency that is not a number. All four
            // must be refused.
            for (String[] values : new String[][] {{"32", "32", "0.5"}, {"", "12", "0.5"}, {"32", "12", "1.5"},
                    {"32", "12", "often"}}) {
                field(2, 122, values[0]);
                field(3, 122, values[1]);
                field(4, 122, values[2]);
                Game.click(Game.button("Save"));
                // Two host ticks give a save a chance to reach the server. The checks then require
                // the same page instance, no toast and an unchanged store.
                game.host().tick(2);
                assertEquals(page, Game.page());
                assertEquals(List.of(), game.toasts());
                assertEquals(before, generation());
            }
            // A valid save of a published project updates its published generation and keeps it published.
            assertTrue(Publisher.publish(game.host().server(), ID, share -> { }).success());
            // Only row 4 changes. Rows 2 and 3 still hold 32 and 12 from the last loop pass, and
            // with a frequency of 1 the set is accepted, which shows the frequency range includes
            // 1 but not 1.5.
            field(4, 122, "1");
            Game.click(Game.button("Save"));
            game.until(() -> !game.toasts().isEmpty(), 20);
            // The newest toast is checked, and it must report the published generation update
            // rather than a plain save.
            assertTrue(game.toasts().getLast().startsWith("Updated the published generation of Jobs Seven"));
            assertEquals("published", ProjectStore.load(ID).status);
            assertEquals(1.0F, ProjectStore.load(ID).generation.frequency);
        }
    }
}
