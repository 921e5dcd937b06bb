// Stand-in for the platform's GUI control base: position, size, state and the host's input path.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A control on a page's canvas; the host's screen hands it clicks, typed text and keys. */
public abstract class KineticControl {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private boolean enabled = true;
    @Nullable
    private Component tooltip;

    /** A control in the box at x, y of the given size. */
    protected KineticControl(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Left edge on the canvas. */
    public int x() {
        return x;
    }

    /** Top edge on the canvas. */
    public int y() {
        return y;
    }

    /** Width in canvas pixels. */
    public int width() {
        return width;
    }

    /** Height in canvas pixels. */
    public int height() {
        return height;
    }

    /** Whether the control takes input. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the control. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sets the tooltip shown on hover. */
    public void setTooltip(@Nullable Component tooltip) {
        this.tooltip = tooltip;
    }

    /** The text the control shows, empty when it shows none. */
    public String text() {
        return "";
    }

    /** Whether the canvas point is inside the control. */
    public boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** Whether a click gives the control the keyboard focus. */
    public boolean isFocusable() {
        return false;
    }

    /** Host input: a click inside the control. */
    public void mouseClicked(MouseInput input) {
    }

    /** Host input: a character typed while the control has focus. */
    public void charTyped(char c) {
    }

    /** Host input: a key pressed while the control has focus; true when the control used it. */
    public boolean keyPressed(KeyInput input) {
        return false;
    }

    /** Draws the control: here, records its text. */
    public void render(KineticGraphics g) {
        if (!text().isEmpty()) g.scrollingText(Component.literal(text()), x + 4, y + 6, width - 8, -1, false);
    }
}
