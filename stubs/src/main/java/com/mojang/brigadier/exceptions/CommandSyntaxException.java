// Stand-in for Brigadier's syntax error: the members this project calls.
package com.mojang.brigadier.exceptions;

/**
 * A parse failure, optionally tied to a position in the input.
 */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** A failure with a message and no input position. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** A failure at the given cursor in the given input. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed by the input up to the failure when the position is known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder context = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            context.append("...");
        }
        context.append(input, Math.max(0, at - CONTEXT_AMOUNT), at).append("<--[HERE]");
        return rawMessage + " at position " + cursor + ": " + context;
    }
}
