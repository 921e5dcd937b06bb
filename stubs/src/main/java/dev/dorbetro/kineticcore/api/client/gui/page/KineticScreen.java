// Stand-in for the game screen that shows the platform's pages: the host's input path.
package dev.dorbetro.kineticcore.api.client.gui.page;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseDragInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Hands clicks, drags, typed text and keys (in canvas coordinates) to the current page, as the
 * game's screen would; tests and the example drive pages through here only.
 */
public final class KineticScreen {
    private static double pointerX;
    private static double pointerY;

    private KineticScreen() {
    }

    /** A left click at x, y. */
    public static void click(double x, double y) {
        click(x, y, MouseInput.LEFT);
    }

    /** A click at x, y with a button and no modifier keys. */
    public static void click(double x, double y, int button) {
        click(x, y, button, 0);
    }

    /**
     * A click at x, y with modifier keys held ({@link MouseInput#SHIFT}, {@link MouseInput#CONTROL}):
     * an open dropdown list takes it first (a click elsewhere closes the list); then the page's
     * onMouseClick; then the topmost shown control under the point, which takes the focus if it is
     * focusable; a disabled control or empty space clears the focus.
     */
    public static void click(double x, double y, int button, int modifiers) {
        KineticPage page = page();
        MouseInput input = new MouseInput(x, y, button, modifiers);
        pointerX = x;
        pointerY = y;
        for (KineticControl control : List.copyOf(page.controls)) {
            if (!control.isExpanded()) continue;
            if (control.controlVisible() && control.contains(x, y)) {
                control.mouseClicked(input);
                return;
            }
            control.collapse();
        }
        if (page.onMouseClick(input)) return;
        KineticControl target = null;
        for (KineticControl control : page.controls) {
            if (control.controlVisible() && control.contains(x, y)) target = control;
        }
        page.focus(target != null && target.isEnabled() && target.isFocusable() ? target : null);
        if (target != null && target.isEnabled()) target.mouseClicked(input);
    }

    /** Moves the pointer to x, y with the left button held (after a click there); the page sees it. */
    public static void drag(double x, double y) {
        KineticPage page = page();
        MouseDragInput input = new MouseDragInput(x, y, MouseInput.LEFT, x - pointerX, y - pointerY);
        pointerX = x;
        pointerY = y;
        page.onMouseDrag(input);
    }

    /** Releases the left button at x, y; the page sees it. */
    public static void release(double x, double y) {
        pointerX = x;
        pointerY = y;
        page().onMouseRelease(new MouseInput(x, y, MouseInput.LEFT));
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

    /** One client tick of the current page, when a page is shown. */
    public static void tick() {
        KineticPage page = KineticGui.currentPage();
        if (page != null) page.onTick();
    }

    /** Draws the current page with the mouse at 0, 0 and returns what was drawn. */
    public static KineticGraphics render() {
        return render(0, 0);
    }

    /**
     * Draws the current page with the mouse at x, y (background, shown controls, foreground, then
     * tooltips, whose lines are recorded as text) and returns what was drawn.
     */
    public static KineticGraphics render(int mouseX, int mouseY) {
        KineticPage page = page();
        KineticGraphics g = new KineticGraphics();
        page.tooltip.clear();
        page.renderBackground(g, mouseX, mouseY, 0f);
        for (KineticControl control : List.copyOf(page.controls)) {
            if (control.controlVisible()) control.render(g);
        }
        page.renderForeground(g, mouseX, mouseY, 0f);
        page.renderTooltips(mouseX, mouseY);
        for (Component line : page.tooltip) g.text(line, mouseX + 12, mouseY - 12, -1, true);
        page.tooltip.clear();
        return g;
    }

    /** The current page's controls, in the order built. */
    public static List<KineticControl> controls() {
        return List.copyOf(page().controls);
    }

    /** Host: tells a page it has left the stack. */
    public static void removed(KineticPage page) {
        page.onRemoved();
    }

    private static KineticPage page() {
        KineticPage page = KineticGui.currentPage();
        if (page == null) throw new IllegalStateException("No page is open");
        return page;
    }
}
