/*
 * Opens BeaconRadiusEditor with a list of radius strings, edits its number fields through
 * ScreenDriver and clicks apply or back. Each test then checks what reached the apply callback,
 * which appends every result to applied. reset closes any open screen and loads an empty
 * translation table, so button texts equal their raw keys, and button() finds buttons by those
 * keys.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.all;
import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.button;
import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.clickOn;
import static dev.dorbetro.realmcontrol.beacon.config.ScreenDriver.retype;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BeaconRadiusEditorTest {
    private static final String APPLY = "gui.realmcontrol.beacon.rules.apply";
    /**
     * Every list the editor hands to its apply callback; staying empty proves nothing was applied.
     */
    private final List<List<String>> applied = new ArrayList<>();

    @BeforeEach
    void reset() {
        KineticGui.closeScreen();
        KineticI18n.load(Map.of());
    }

    private List<KineticNumberField> open(List<String> initial) {
        BeaconRadiusEditor.open(Component.literal("Radii"), initial, applied::add);
        return all(KineticNumberField.class);
    }

    @Test
    void fillsFourLevelsAndAppliesTheTypedRadius() {
        // Two values fill four fields: the missing levels repeat the last given value, "5".
        List<KineticNumberField> fields = open(List.of("2", "5"));
        assertEquals(List.of("2", "5", "5", "5"), fields.stream().map(KineticNumberField::text).toList());
        retype(fields.get(2), "8");
        clickOn(button(APPLY));
        assertEquals(List.of(List.of("2", "5", "8", "5")), applied);
        assertNull(KineticGui.currentPage());
    }

    @Test
    void refusesValuesOutsideTheFieldRange() {
        // Each input is refused on its own: 17 is above the range, -2 below it, and the empty
        // string and a lone minus are not numbers. The editor is reopened each time, and it must
        // stay open with nothing applied.
        for (String bad : List.of("17", "-2", "", "-")) {
            KineticGui.closeScreen();
            retype(open(List.of("3")).get(0), bad);
            clickOn(button(APPLY));
            assertTrue(applied.isEmpty(), bad);
            assertNotNull(KineticGui.currentPage(), bad);
        }
        // The fields of the last editor opened in the loop. Setting them to 16 and -1 shows both
        // bounds are accepted, while the untouched levels keep the repeated "3".
        List<KineticNumberField> fields = all(KineticNumberField.class);
        retype(fields.get(0), "16");
        retype(fields.get(3), "-1");
        clickOn(button(APPLY));
        assertEquals(List.of(List.of("16", "3", "3", "-1")), applied);
    }

    @Test
    void emptyConfigDisablesEveryLevelAndLevelsPastFourAreKept() {
        // An empty config fills and applies -1 for all four levels.
        open(List.of());
        clickOn(button(APPLY));
        // The fifth entry has no field but is passed through. Setting it to "7" after opening does
        // not show in the result, so the editor does not read the caller's list again.
        List<String> config = new ArrayList<>(List.of("1", "2", "3", "4", "9"));
        retype(open(config).get(3), "0");
        config.set(4, "7");
        clickOn(button(APPLY));
        assertEquals(List.of(List.of("-1", "-1", "-1", "-1"), List.of("1", "2", "3", "0", "9")), applied);
    }

    @Test
    void backClosesWithoutApplying() {
        open(List.of("4"));
        clickOn(button("gui.realmcontrol.worldblock.config.back"));
        assertNull(KineticGui.currentPage());
        assertTrue(applied.isEmpty());
    }

    @Test
    void showsTheCoverageOfEachLevel() {
        String key = "gui.realmcontrol.beacon.radii.";
        KineticI18n.load(Map.of(key + "chunks", "%s x %s = %s", key + "disabled", "off", key + "invalid", "bad"));
        // The third config value "2" is repeated into the fourth field, which is then retyped to
        // 99. The expected texts show radius 0 covering 1 x 1 = 1, -1 shown as disabled, 2
        // covering 5 x 5 = 25, and 99 shown as invalid.
        retype(open(List.of("0", "-1", "2")).get(3), "99");
        List<String> texts = KineticScreen.render().texts();
        assertEquals(List.of("1 x 1 = 1", "off", "5 x 5 = 25", "bad"),
                texts.stream().filter(t -> t.contains("=") || t.equals("off") || t.equals("bad")).toList());
    }
}
