// Stand-in for the platform's mouse click event: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.input;

/** A mouse click at a canvas point with a button (0 left, 1 right, 2 middle). */
public record MouseInput(double x, double y, int button) {
    /** The left button. */
    public static final int LEFT = 0;

    /** Whether the left button was clicked. */
    public boolean isLeft() {
        return button == LEFT;
    }
}
