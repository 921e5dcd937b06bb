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
    private boolean visible = true;
    private boolean focused;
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

    /** Left edge on the canvas (the name subclasses nested in a page use). */
    public int controlX() {
        return x;
    }

    /** Width in canvas pixels (the name subclasses nested in a page use). */
    public int controlWidth() {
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

    /** Shows or hides the control; a hidden control is not drawn and takes no input. */
    public void setControlVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the control is shown. */
    public boolean controlVisible() {
        return visible;
    }

    /** Whether the control has the keyboard focus. */
    public boolean controlFocused() {
        return focused;
    }

    /** Host input: the control gained or lost the keyboard focus. */
    public void setControlFocused(boolean focused) {
        this.focused = focused;
    }

    /** Sets the tooltip shown on hover. */
    public void setTooltip(@Nullable Component tooltip) {
        this.tooltip = tooltip;
    }

    /** Plays the interface click sound; there is no sound here. */
    protected void playClickSound() {
    }

    /** Whether the canvas point is inside the control. */
    public boolean contains(double px, double py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** Whether the control is open over others (as a dropdown's list), so clicks reach it first. */
    public boolean isExpanded() {
        return false;
    }

    /** Host input: a click outside the control while it is expanded. */
    public void collapse() {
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

    /** Draws the control: here, records the text it shows (nothing unless a subclass shows text). */
    public void render(KineticGraphics g) {
    }
}
