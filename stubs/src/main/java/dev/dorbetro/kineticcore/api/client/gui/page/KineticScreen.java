// Stand-in for the game screen that shows the platform's pages: the host's input path.
package dev.dorbetro.kineticcore.api.client.gui.page;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.List;

/**
 * Hands clicks, typed text and keys (in canvas coordinates) to the current page, as the game's
 * screen would; tests and the example drive pages through here only.
 */
public final class KineticScreen {
    private KineticScreen() {
    }

    /** A left click at x, y. */
    public static void click(double x, double y) {
        click(x, y, MouseInput.LEFT);
    }

    /**
     * A click at x, y: the page's onMouseClick first, then the topmost control under the point,
     * which takes the focus if it is focusable; a disabled control or empty space clears it.
     */
    public static void click(double x, double y, int button) {
        KineticPage page = page();
        MouseInput input = new MouseInput(x, y, button);
        if (page.onMouseClick(input)) return;
        KineticControl target = null;
        for (KineticControl control : page.controls) {
            if (control.contains(x, y)) target = control;
        }
        page.focused = target != null && target.isEnabled() && target.isFocusable() ? target : null;
        if (target != null && target.isEnabled()) target.mouseClicked(input);
    }

    /** Types text into the focused control, a character at a time. */
    public static void type(String text) {
        KineticPage page = page();
        for (char c : text.toCharArray()) {
            if (page.focused != null) page.focused.charTyped(c);
        }
    }

    /**
     * A key press: the page's onKeyPress, then the focused control, then the page's Delete action;
     * an unused Escape leaves the page unless onCloseRequested keeps it.
     */
    public static void key(int key) {
        KineticPage page = page();
        KeyInput input = new KeyInput(key);
        if (page.onKeyPress(input) || page.focused != null && page.focused.keyPressed(input)) return;
        if (key == KeyInput.DELETE && page.deleteAction != null && page.deleteEnabled.getAsBoolean()) {
            page.deleteAction.run();
        } else if (key == KeyInput.ESCAPE && !page.onCloseRequested()) {
            KineticGui.navigateBack();
        }
    }

    /** Draws the current page (background, controls, foreground) and returns what was drawn. */
    public static KineticGraphics render() {
        KineticPage page = page();
        KineticGraphics g = new KineticGraphics();
        page.renderBackground(g, 0, 0, 0f);
        List.copyOf(page.controls).forEach(control -> control.render(g));
        page.renderForeground(g, 0, 0, 0f);
        return g;
    }

    /** The current page's controls, in the order built. */
    public static List<KineticControl> controls() {
        return List.copyOf(page().controls);
    }

    private static KineticPage page() {
        KineticPage page = KineticGui.currentPage();
        if (page == null) throw new IllegalStateException("No page is open");
        return page;
    }
}
