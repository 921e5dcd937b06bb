// Stand-in for Brigadier's dispatcher: parses and runs literal commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/** The registered command trees. */
public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /** Adds a command tree. */
    public void register(LiteralArgumentBuilder<S> root) {
        roots.put(root.getLiteral(), root);
    }

    /** Runs a command line of words; unknown words, missing rights or an incomplete command fail. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        LiteralArgumentBuilder<S> node = roots.get(words[0]);
        // Only literal words match here, whereas real Brigadier also parses argument nodes and
        // follows redirects.
        for (int i = 1; node != null && i < words.length; i++) {
            node = node.canUse(source) ? node.child(words[i]) : null;
        }
        if (node == null || !node.canUse(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
