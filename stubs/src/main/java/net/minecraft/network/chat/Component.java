// Stand-in for the game's text component: the members this project calls.
package net.minecraft.network.chat;

/** A piece of text shown to a player. */
public interface Component {
    /** The plain text. */
    String getString();

    /** A mutable copy of this component. */
    default MutableComponent copy() {
        return Component.literal(getString());
    }

    /** A component of plain text. */
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** A component with no text. */
    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
