/*
 * Helpers for the editor tests: they pick controls off KineticScreen.controls() by class or by
 * button text and send clicks and keys to the screen. Clicks land 2 pixels inside a control's
 * top-left corner, so they hit it whatever its size.
 */
package dev.dorbetro.realmcontrol.beacon.config;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;

import java.util.List;

/** Finds the current page's controls and clicks them through the stand-in screen. */
final class ScreenDriver {
    private ScreenDriver() {
    }

    static <T extends KineticControl> List<T> all(Class<T> type) {
        return KineticScreen.controls().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static <T extends KineticControl> T first(Class<T> type) {
        // Throws IndexOutOfBoundsException when the page has no control of that type.
        return all(type).get(0);
    }

    static KineticButton button(String key) {
        // Matches the button's text exactly, which is its raw key when translations are empty; no
        // match throws NoSuchElementException.
        return all(KineticButton.class).stream().filter(b -> b.text().equals(key)).findFirst().orElseThrow();
    }

    static void clickOn(KineticControl control) {
        KineticScreen.click(control.x() + 2, control.y() + 2);
    }

    /** Clicks the control, empties it with Backspace and types text. */
    static void retype(KineticTextField field, String text) {
        clickOn(field);
        // One key press per character in the current text, so the field is empty before typing
        // whatever it held.
        for (int i = field.text().length(); i > 0; i--) KineticScreen.key(259);
        KineticScreen.type(text);
    }
}
