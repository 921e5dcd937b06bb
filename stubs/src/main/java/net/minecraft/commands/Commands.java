// Stand-in for the game's command helpers: the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/** Builds command trees for command sources. */
public final class Commands {
    private Commands() {
    }

    /** A literal word node. */
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String word) {
        return LiteralArgumentBuilder.literal(word);
    }
}
