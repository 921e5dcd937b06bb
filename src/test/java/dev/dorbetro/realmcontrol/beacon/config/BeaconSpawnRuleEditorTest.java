/*
 * Opens BeaconSpawnRuleEditor with config lines, then selects grid cells, toggles code rows,
 * searches, deletes and applies through mouse and key events. The applied list records what the
 * editor hands back. select and toggle compute click points from the widgets' own geometry, so a
 * change to cell size or row height is followed automatically.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.button;
import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.clickOn;
import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.first;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticEntityGrid;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticToggleList;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BeaconSpawnRuleEditorTest {
    private static final String RULES = "gui.realmcontrol.beacon.rules.";
    private final List<List<String>> applied = new ArrayList<>();

    @BeforeEach
    void reset() {
        KineticGui.closeScreen();
        KineticI18n.load(Map.of());
    }

    private void open(String... lines) {
        BeaconSpawnRuleEditor.open(Component.literal("Rules"), List.of(lines), applied::add);
    }

    private static List<KineticEntityGrid.Entry> cells() {
        return first(KineticEntityGrid.class).items();
    }

    private static void select(String id, int button) {
        KineticEntityGrid grid = first(KineticEntityGrid.class);
        int index = cells().stream().map(KineticEntityGrid.Entry::entityId).toList().indexOf(id);
        // Cells fill rows left to right. With a width of 100 and a cell size of 20 there are 5
        // columns, so index 7 is column 2, row 1. Clicks land 2 pixels inside the cell, and
        // scrollOffset shifts rows that have scrolled up.
        int size = KineticEntityGrid.CELL_SIZE, columns = grid.width() / size;
        KineticScreen.click(grid.x() + index % columns * size + 2,
                grid.y() + index / columns * size - grid.scrollOffset() + 2, button);
    }

    private static void toggle(char code) {
        KineticToggleList list = first(KineticToggleList.class);
        // Rows are ordered by code letter: 'C' - 'A' = 2 gives the third row.
        KineticScreen.click(list.x() + 2, list.y() + (code - 'A') * KineticToggleList.ROW_HEIGHT + 2);
    }

    private void apply() {
        clickOn(button(RULES + "apply"));
    }

    @Test
    void editsCodesOfSelectedEntitiesKeepingTrailingParts() {
        // No cell is clicked before the first toggles, yet the expected result shows them landing
        // on pig. C is added and A removed from "AB", giving "BC" with ";x=1" kept. Cow starts
        // from the default A, so toggling B gives "AB".
        open("minecraft:pig;AB;x=1", "minecraft:zombie;C");
        toggle('C');
        toggle('A');
        select("minecraft:cow", 0);
        toggle('B');
        apply();
        assertEquals(List.of(List.of("minecraft:pig;BC;x=1", "minecraft:zombie;C", "minecraft:cow;AB")), applied);
        assertNull(KineticGui.currentPage());
    }

    @Test
    void removingARuleDropsItsLines() {
        open("minecraft:pig;A", "minecraft:zombie;C", "minecraft:zombie;", "minecraft:cow;D");
        // Skeleton has no rule, so remove is disabled and Delete does nothing.
        select("minecraft:skeleton", 0);
        assertFalse(button(RULES + "remove").isEnabled());
        KineticScreen.key(KeyInput.DELETE);
        // Removing zombie drops both of its lines. Delete on pig does the same, yet pig's cell
        // still reads as configured.
        select("minecraft:zombie", 0);
        clickOn(button(RULES + "remove"));
        select("minecraft:pig", 0);
        KineticScreen.key(KeyInput.DELETE);
        assertTrue(cells().stream().filter(c -> c.entityId().equals("minecraft:pig")).allMatch(c -> c.configured()));
        apply();
        assertEquals(List.of(List.of("minecraft:cow;D")), applied);
    }

    @Test
    void searchFiltersTheGridAndClicksPickFromTheFilteredCells() {
        open("minecraft:pig;A");
        clickOn(first(KineticTextField.class));
        KineticScreen.type("zom");
        assertEquals(List.of("minecraft:zombie"), cells().stream().map(KineticEntityGrid.Entry::entityId).toList());
        // Mouse button 1 leaves every cell unselected; only button 0 selects.
        select("minecraft:zombie", 1);
        assertTrue(cells().stream().noneMatch(KineticEntityGrid.Entry::selected));
        select("minecraft:zombie", 0);
        // Zombie had no rule, so H is added to the default A.
        toggle('H');
        apply();
        assertEquals(List.of(List.of("minecraft:pig;A", "minecraft:zombie;AH")), applied);
    }

    @Test
    void flagsUnknownAndMalformedRulesAndKeepsThemUnedited() {
        // Flags a blank id, pig with codes outside the toggle rows, an unknown entity and an empty
        // code list as errors. All four stay configured, and their lines are applied exactly as
        // given, even after a toggle.
        KineticI18n.load(Map.of(RULES + "other_codes", "other: %s"));
        open(" ;B", "minecraft:pig;AzQ", "nosuch:thing;A", "minecraft:cow;");
        toggle('B');
        for (KineticEntityGrid.Entry cell : cells()) {
            boolean bad = List.of("", "minecraft:pig", "nosuch:thing", "minecraft:cow").contains(cell.entityId());
            assertEquals(bad, cell.error(), cell.entityId());
            assertEquals(bad, cell.configured(), cell.entityId());
        }
        // Cell 1 is pig. Its tooltip lists the codes it could not place, "zQ", with the lower-case
        // z kept as typed.
        assertTrue(cells().get(1).tooltip().getString().contains("other: zQ"));
        apply();
        assertEquals(List.of(List.of(" ;B", "minecraft:pig;AzQ", "nosuch:thing;A", "minecraft:cow;")), applied);
    }
}
