// Stand-in for the platform's key press event: the members the host's input path uses.
package dev.dorbetro.kineticcore.api.client.gui.input;

/** A key press, by its GLFW key code. */
public record KeyInput(int key) {
    /** The Escape key. */
    public static final int ESCAPE = 256;
    /** The Backspace key. */
    public static final int BACKSPACE = 259;
    /** The Delete key. */
    public static final int DELETE = 261;
    /** The Right arrow key. */
    public static final int RIGHT = 262;
    /** The Left arrow key. */
    public static final int LEFT = 263;
    /** The Down arrow key. */
    public static final int DOWN = 264;
    /** The Up arrow key. */
    public static final int UP = 265;

    /** Whether the key is Escape. */
    public boolean isEscape() {
        return key == ESCAPE;
    }
}
