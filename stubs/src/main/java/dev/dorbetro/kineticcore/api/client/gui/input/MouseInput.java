// Stand-in for the platform's mouse click event: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.input;

/**
 * A mouse click at a canvas point with a button (0 left, 1 right, 2 middle) and the modifier keys
 * held (a GLFW bit set: {@link #SHIFT}, {@link #CONTROL}).
 */
public record MouseInput(double x, double y, int button, int modifiers) {
    /** The left button. */
    public static final int LEFT = 0;
    /** The right button. */
    public static final int RIGHT = 1;
    /** The Shift modifier bit. */
    public static final int SHIFT = 1;
    /** The Control modifier bit. */
    public static final int CONTROL = 2;

    /** A click with no modifier keys held. */
    public MouseInput(double x, double y, int button) {
        this(x, y, button, 0);
    }

    /** Whether the left button was clicked. */
    public boolean isLeft() {
        return button == LEFT;
    }

    /** Whether the right button was clicked. */
    public boolean isRight() {
        return button == RIGHT;
    }

    /** Whether Shift was held. */
    public boolean hasShift() {
        return (modifiers & SHIFT) != 0;
    }

    /** Whether Control was held. */
    public boolean hasControl() {
        return (modifiers & CONTROL) != 0;
    }

    /** Whether the click is inside the box at x, y of the given size. */
    public boolean inside(int left, int top, int width, int height) {
        return x >= left && y >= top && x < left + width && y < top + height;
    }
}
