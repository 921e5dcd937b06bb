// Stand-in for Brigadier's string reader: the members this project and the SNBT parser use.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A cursor over a string, with Brigadier's rules for numbers and quoted or unquoted words.
 */
public class StringReader {
    private static final char SYNTAX_ESCAPE = '\\';
    private static final char SYNTAX_DOUBLE_QUOTE = '"';
    private static final char SYNTAX_SINGLE_QUOTE = '\'';

    private final String string;
    private int cursor;

    /** A reader at the start of the string. */
    public StringReader(String string) {
        this.string = string;
    }

    /** The whole input. */
    public String getString() {
        return string;
    }

    /** The index of the next character. */
    public int getCursor() {
        return cursor;
    }

    /** Moves to the given index. */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The input from the cursor on. */
    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Whether the given number of characters remain. */
    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    /** Whether any character remains. */
    public boolean canRead() {
        return canRead(1);
    }

    /** The next character, without moving. */
    public char peek() {
        return string.charAt(cursor);
    }

    /** The character the given distance past the cursor, without moving. */
    public char peek(int offset) {
        return string.charAt(cursor + offset);
    }

    /** The next character, moving past it. */
    public char read() {
        return string.charAt(cursor++);
    }

    /** Moves past one character. */
    public void skip() {
        cursor++;
    }

    /** Moves past any whitespace. */
    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            skip();
        }
    }

    private static boolean isAllowedNumber(char c) {
        return c >= '0' && c <= '9' || c == '.' || c == '-';
    }

    /** Whether the character may appear in an unquoted word. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Whether the character opens a quoted string. */
    public static boolean isQuotedStringStart(char c) {
        return c == SYNTAX_DOUBLE_QUOTE || c == SYNTAX_SINGLE_QUOTE;
    }

    /** Reads an integer; the cursor stays put on failure. */
    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) {
            skip();
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected integer", start);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid integer '" + number + "'", start);
        }
    }

    /** Reads a possibly empty run of unquoted-word characters. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return string.substring(start, cursor);
    }

    private String readStringUntil(char terminator) throws CommandSyntaxException {
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c == terminator || c == SYNTAX_ESCAPE) {
                    result.append(c);
                    escaped = false;
                } else {
                    setCursor(cursor - 1);
                    throw error("Invalid escape sequence '" + c + "' in quoted string", cursor);
                }
            } else if (c == SYNTAX_ESCAPE) {
                escaped = true;
            } else if (c == terminator) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string", cursor);
    }

    /** Reads a quoted string, or else an unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead()) {
            return "";
        }
        char next = peek();
        if (isQuotedStringStart(next)) {
            skip();
            return readStringUntil(next);
        }
        return readUnquotedString();
    }

    /** Moves past the given character, or fails if it is not next. */
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw error("Expected '" + c + "'", cursor);
        }
        skip();
    }

    private CommandSyntaxException error(String message, int at) {
        return new CommandSyntaxException(message, string, at);
    }
}
