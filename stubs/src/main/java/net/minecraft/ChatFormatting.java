// Stand-in for the game's text formatting codes: the members this project calls.
package net.minecraft;

/** A colour a text component can be styled with. */
public enum ChatFormatting {
    AQUA, GOLD, GRAY, GREEN, RED, WHITE
}
