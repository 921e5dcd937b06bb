// Stand-in for the platform's drawing context: draws nothing, records the text, items and entities drawn.
package dev.dorbetro.kineticcore.api.client.gui.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Where a page draws; keeps the text, items and entity previews of every draw call, in order. */
public final class KineticGraphics {
    /** The height of a line of text. */
    private static final int LINE_HEIGHT = 9;
    /** The advance of one character in the stand-in's fixed-width font. */
    private static final int CHAR_WIDTH = 6;

    private final List<String> texts = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();
    private final List<String> entities = new ArrayList<>();
    private final List<KineticTexture> textures = new ArrayList<>();

    /** One line of text at x, y. */
    public void text(Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** One line of plain text at x, y. */
    public void text(String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    /** A texture region (u, v in texture pixels) drawn into the box at x, y. */
    public void texture(KineticTexture texture, int x, int y, int width, int height, float u, float v,
            int textureWidth, int textureHeight) {
        textures.add(texture);
    }

    /** One line of text, scrolled when wider than width. */
    public void scrollingText(Component text, int x, int y, int width, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** One line of text centred on x. */
    public void scrollingTextCentered(Component text, int x, int y, int width, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** One line of text ending at x. */
    public void scrollingTextRight(Component text, int x, int y, int width, int color, boolean shadow) {
        texts.add(text.getString());
    }

    /** Text wrapped to width. */
    public void wrappedText(Component text, int x, int y, int width, int color) {
        texts.add(text.getString());
    }

    /** A filled rectangle from x1, y1 to x2, y2 (exclusive). */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    /** A one-pixel rectangle outline. */
    public void outline(int x, int y, int width, int height, int argb) {
    }

    /** An item icon at x, y. */
    public void item(ItemStack stack, int x, int y) {
        items.add(stack);
    }

    /** An entity preview in the box at x, y of the given size, by entity type id. */
    public void entity(String entityId, int x, int y, int width, int height) {
        entities.add(entityId);
    }

    /** The height of a line of text. */
    public int lineHeight() {
        return LINE_HEIGHT;
    }

    /** The width text takes on one line. */
    public int textWidth(Component text) {
        return text.getString().length() * CHAR_WIDTH;
    }

    /** The width plain text takes on one line. */
    public int textWidth(String text) {
        return text.length() * CHAR_WIDTH;
    }

    /** The textures drawn so far, in order. */
    public List<KineticTexture> textures() {
        return List.copyOf(textures);
    }

    /** The text drawn so far, in order. */
    public List<String> texts() {
        return List.copyOf(texts);
    }

    /** The item stacks drawn so far, in order. */
    public List<ItemStack> items() {
        return List.copyOf(items);
    }

    /** The entity type ids of the entity previews drawn so far, in order. */
    public List<String> entities() {
        return List.copyOf(entities);
    }
}
