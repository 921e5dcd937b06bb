// Stand-in for Brigadier's literal node builder: the members this project calls, also its node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** A literal word of a command tree, with its requirement, its command and its children. */
public final class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    @Nullable
    private Command<S> command;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    /** A node for the word. */
    public static <S> LiteralArgumentBuilder<S> literal(String word) {
        return new LiteralArgumentBuilder<>(word);
    }

    /** Adds a child word. */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        // A second child with the same word replaces the first here; real Brigadier merges the two
        // nodes' children and command.
        children.put(child.literal, child);
        return this;
    }

    /** Only sources the predicate allows may use this word. */
    public LiteralArgumentBuilder<S> requires(Predicate<S> predicate) {
        requirement = predicate;
        return this;
    }

    /** What running the command ending at this word does. */
    public LiteralArgumentBuilder<S> executes(Command<S> value) {
        command = value;
        return this;
    }

    /** The word. */
    public String getLiteral() {
        return literal;
    }

    /** The child word of that text, null when there is none. */
    @Nullable
    public LiteralArgumentBuilder<S> child(String word) {
        return children.get(word);
    }

    /** Whether the source may use this word. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The command of this word, null when it takes more words. */
    @Nullable
    public Command<S> getCommand() {
        return command;
    }
}
