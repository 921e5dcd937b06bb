// Stand-in for the platform's GUI theme: the members this project calls; draws nothing.
package dev.dorbetro.kineticcore.api.client.gui.theme;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

/** The theme's colours and its panel shapes (which draw nothing here). */
public final class KineticTheme {
    private static final KineticTheme DEFAULT = new KineticTheme(0xFFFFFFFF, 0xFF9AA4B2);

    private final int text;
    private final int mutedText;

    private KineticTheme(int text, int mutedText) {
        this.text = text;
        this.mutedText = mutedText;
    }

    /** The theme in use. */
    public static KineticTheme current() {
        return DEFAULT;
    }

    /** The colour of plain text. */
    public int text() {
        return text;
    }

    /** The colour of secondary text. */
    public int mutedText() {
        return mutedText;
    }

    /** Darkens the area behind a modal. */
    public static void shadow(KineticGraphics g, int width, int height) {
    }

    /** A panel background. */
    public static void panel(KineticGraphics g, int x, int y, int width, int height) {
    }

    /** A horizontal separator line. */
    public static void separator(KineticGraphics g, int x, int y, int width) {
    }

    /** A vertical separator line. */
    public static void verticalSeparator(KineticGraphics g, int x, int y, int height) {
    }
}
