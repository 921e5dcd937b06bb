// Stand-in for the platform's GUI theme: the members this project calls; shapes draw nothing, text and items are recorded.
package dev.dorbetro.kineticcore.api.client.gui.theme;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The theme's colours and its panel shapes (which draw nothing here). */
public final class KineticTheme {
    private static final Palette DEFAULT = new Palette(0xFFFFFFFF, 0xFF9AA4B2);
    /** The padding on each side of a tag's text. */
    private static final int TAG_PADDING = 3;

    private KineticTheme() {
    }

    /** The colours of the theme in use. */
    public static Palette current() {
        return DEFAULT;
    }

    /** The colours of a theme. */
    public static final class Palette {
        private final int text;
        private final int mutedText;

        private Palette(int text, int mutedText) {
            this.text = text;
            this.mutedText = mutedText;
        }

        /** The colour of plain text. */
        public int text() {
            return text;
        }

        /** The colour of secondary text. */
        public int mutedText() {
            return mutedText;
        }
    }

    /** The kinds of background a surface can have. */
    public enum Surface {
        PANEL,
        PANEL_ALT
    }

    /** The semantic colours of tags, outlines and states. */
    public enum Indicator {
        SUCCESS(0xFF55DD55),
        WARNING(0xFFFFAA00),
        INFO(0xFF55AAFF),
        DANGER(0xFFFF5555),
        MUTED(0xFF9AA4B2);

        private final int color;

        Indicator(int color) {
            this.color = color;
        }
    }

    /** The colour of an indicator. */
    public static int indicatorColor(Indicator indicator) {
        return indicator.color;
    }

    /** Darkens the area behind a modal. */
    public static void shadow(KineticGraphics g, int width, int height) {
    }

    /** A panel background. */
    public static void panel(KineticGraphics g, int x, int y, int width, int height) {
    }

    /** A background of the given kind. */
    public static void surface(KineticGraphics g, int x, int y, int width, int height, Surface surface) {
    }

    /** A horizontal separator line. */
    public static void separator(KineticGraphics g, int x, int y, int width) {
    }

    /** A vertical separator line. */
    public static void verticalSeparator(KineticGraphics g, int x, int y, int height) {
    }

    /** The outline of a selected, hovered or pressed box. */
    public static void stateOutline(KineticGraphics g, int x, int y, int width, int height, boolean selected,
            boolean hovered, boolean pressed) {
    }

    /** A box outlined in an indicator's colour. */
    public static void indicatorOutline(KineticGraphics g, int x, int y, int width, int height, Indicator indicator) {
    }

    /** A small tag with text at x, y in an indicator's colour; returns its width. */
    public static int tag(KineticGraphics g, Component text, int x, int y, Indicator indicator) {
        g.text(text, x + TAG_PADDING, y + 2, indicatorColor(indicator), false);
        return tagWidth(g, text);
    }

    /** The width a tag with this text takes. */
    public static int tagWidth(KineticGraphics g, Component text) {
        return g.textWidth(text) + 2 * TAG_PADDING;
    }

    /** Whether the mouse point is inside the box at x, y of the given size. */
    public static boolean hovering(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A square item slot. */
    public static void itemSlot(KineticGraphics g, int x, int y, int size, boolean hovered) {
    }

    /** An item slot of the given size with an inner padding and its hovered, selected and disabled states. */
    public static void itemSlot(KineticGraphics g, int x, int y, int width, int height, int padding, boolean hovered,
            boolean selected, boolean disabled) {
    }

    /** An item icon centred in a slot of the given size, scaled. */
    public static void item(KineticGraphics g, ItemStack stack, int x, int y, int size, float scale, boolean decorations) {
        g.item(stack, x, y);
    }
}
