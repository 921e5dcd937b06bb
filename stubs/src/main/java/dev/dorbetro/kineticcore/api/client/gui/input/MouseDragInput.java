// Stand-in for the platform's mouse drag event: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.input;

/** The pointer moving to a canvas point while a button is held, by deltaX, deltaY since the last move. */
public record MouseDragInput(double x, double y, int button, double deltaX, double deltaY) {
}
