// Stand-in for the game's data fixer type references: the members this project calls.
package net.minecraft.util.datafix.fixes;

/** The kinds of saved data the fixer upgrades. */
public final class References {
    /** A saved item stack. */
    public static final String ITEM_STACK = "item_stack";

    private References() {
    }
}
