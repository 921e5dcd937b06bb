// Stand-in for the game's text style: the members this project calls.
package net.minecraft.network.chat;

/** How a text component looks; the stand-in keeps its colour and draws nothing. */
public record Style(int color) {
    /** No colour set. */
    public static final Style EMPTY = new Style(-1);

    /** This style with an RGB colour. */
    public Style withColor(int rgb) {
        return new Style(rgb);
    }
}
