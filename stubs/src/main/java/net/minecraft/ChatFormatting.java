// Stand-in for the game's text formatting codes: the members this project calls.
package net.minecraft;

/** A colour a text component can be styled with. */
public enum ChatFormatting {
    AQUA, GOLD, GRAY, GREEN, RED, WHITE;

    /** The text without its section-sign formatting codes. */
    public static String stripFormatting(String text) {
        // Null text throws here; the game's method returns null.
        return text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
