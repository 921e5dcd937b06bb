// Stand-in for the platform's drawing context: draws nothing, records the text drawn.
package dev.dorbetro.kineticcore.api.client.gui.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Where a page draws; keeps the text of every draw call, in order. */
public final class KineticGraphics {
    private final List<String> texts = new ArrayList<>();

    /** One line of text, scrolled when wider than width. */
    public void scrollingText(Component text, int x, int y, int width, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** One line of text centred on x. */
    public void scrollingTextCentered(Component text, int x, int y, int width, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** Text wrapped to width. */
    public void wrappedText(Component text, int x, int y, int width, int color) {
        texts.add(text.getString());
    }

    /** The text drawn so far, in order. */
    public List<String> texts() {
        return List.copyOf(texts);
    }
}
