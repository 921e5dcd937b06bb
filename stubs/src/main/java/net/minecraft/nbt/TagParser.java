// Stand-in for the game's SNBT parser: the members this project calls.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses SNBT: compounds with quoted or unquoted keys, lists (mixed types allowed, trailing comma
 * allowed), {@code [B;...]}, {@code [I;...]} and {@code [L;...]} arrays, quoted strings with
 * escapes, numbers with the suffixes b, s, l, f and d, and true/false as bytes. An unquoted word
 * that is no number is a string.
 */
public final class TagParser {
    private static final int MAX_DEPTH = 512;
    private static final Pattern DOUBLE_NO_SUFFIX =
            Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT =
            Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;
    private int depth;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    /** Parses text that must hold one compound and nothing after it but whitespace. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        reader.skipWhitespace();
        CompoundTag tag = parseCompoundAsArgument(reader);
        reader.skipWhitespace();
        if (reader.canRead()) {
            throw error(reader, "Unexpected trailing data");
        }
        return tag;
    }

    /** Parses one compound at the reader's cursor and leaves the cursor just after it. */
    public static CompoundTag parseCompoundAsArgument(StringReader reader) throws CommandSyntaxException {
        return new TagParser(reader).readStruct();
    }

    /** Parses one value of any type at the reader's cursor and leaves the cursor just after it. */
    public static Tag parseValueAsArgument(StringReader reader) throws CommandSyntaxException {
        return new TagParser(reader).readValue();
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw error(reader, "Expected value");
        }
        char next = reader.peek();
        if (next == '{') {
            return readStruct();
        }
        if (next == '[') {
            return readListOrArray();
        }
        if (StringReader.isQuotedStringStart(next)) {
            return StringTag.valueOf(readQuoted());
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            reader.setCursor(start);
            throw error(reader, "Expected value");
        }
        return typed(word);
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        reader.expect('{');
        enter();
        CompoundTag compound = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            if (key.isEmpty() && reader.getCursor() == start) {
                throw error(reader, "Expected key");
            }
            reader.skipWhitespace();
            reader.expect(':');
            compound.put(key, readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw error(reader, "Expected key");
            }
        }
        reader.skipWhitespace();
        reader.expect('}');
        depth--;
        return compound;
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) {
            throw error(reader, "Expected key");
        }
        return StringReader.isQuotedStringStart(reader.peek()) ? readQuoted() : reader.readUnquotedString();
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            return readArray();
        }
        reader.expect('[');
        enter();
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw error(reader, "Expected value");
            }
        }
        reader.skipWhitespace();
        reader.expect(']');
        depth--;
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        reader.expect('[');
        int typeAt = reader.getCursor();
        char type = reader.read();
        reader.read();
        if (type != 'B' && type != 'I' && type != 'L') {
            reader.setCursor(typeAt);
            throw error(reader, "Invalid array type '" + type + "'");
        }
        List<Long> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag element = readValue();
            Long value = arrayElement(type, element);
            if (value == null) {
                reader.setCursor(start);
                throw error(reader, "Can't insert " + element + " into " + type + " array");
            }
            values.add(value);
            if (!hasElementSeparator()) {
                break;
            }
            if (!reader.canRead()) {
                throw error(reader, "Expected value");
            }
        }
        reader.skipWhitespace();
        reader.expect(']');
        int size = values.size();
        switch (type) {
            case 'B' -> {
                byte[] bytes = new byte[size];
                for (int i = 0; i < size; i++) {
                    bytes[i] = values.get(i).byteValue();
                }
                return new ByteArrayTag(bytes);
            }
            case 'I' -> {
                int[] ints = new int[size];
                for (int i = 0; i < size; i++) {
                    ints[i] = values.get(i).intValue();
                }
                return new IntArrayTag(ints);
            }
            default -> {
                long[] longs = new long[size];
                for (int i = 0; i < size; i++) {
                    longs[i] = values.get(i);
                }
                return new LongArrayTag(longs);
            }
        }
    }

    /**
     * The element's value if the array type accepts it: its own type or a narrower integer, or an
     * unsuffixed int that fits; null otherwise.
     */
    private static Long arrayElement(char type, Tag element) {
        long value;
        int width;
        if (element instanceof ByteTag tag) {
            value = tag.value();
            width = 1;
        } else if (element instanceof ShortTag tag) {
            value = tag.value();
            width = 2;
        } else if (element instanceof IntTag tag) {
            value = tag.value();
            width = 3;
        } else if (element instanceof LongTag tag) {
            value = tag.value();
            width = 4;
        } else {
            return null;
        }
        return switch (type) {
            case 'B' -> width == 1 || width == 3 && value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE ? value : null;
            case 'I' -> width <= 3 ? value : null;
            default -> value;
        };
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    /** Reads a quoted string; escapes are \\, \", \', \n, \t, \r, \b, \f, \s, \xHH and \\uHHHH. */
    private String readQuoted() throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (true) {
            if (!reader.canRead()) {
                throw error(reader, "Unclosed quoted string");
            }
            char c = reader.read();
            if (c == quote) {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (!reader.canRead()) {
                throw error(reader, "Unclosed quoted string");
            }
            char escape = reader.read();
            switch (escape) {
                case '\\', '"', '\'' -> out.append(escape);
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 's' -> out.append(' ');
                case 'x' -> out.append((char) readHex(2));
                case 'u' -> out.append((char) readHex(4));
                // Any escape outside this list fails here, including \U with eight hex digits and
                // \N{name}, both of which the game's parser reads.
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw error(reader, "Invalid escape sequence '\\" + escape + "' in quoted string");
                }
            }
        }
    }

    private int readHex(int digits) throws CommandSyntaxException {
        if (!reader.canRead(digits)) {
            throw error(reader, "Expected " + digits + " hex digits");
        }
        int value = 0;
        for (int i = 0; i < digits; i++) {
            int digit = Character.digit(reader.peek(), 16);
            if (digit < 0) {
                throw error(reader, "Expected " + digits + " hex digits");
            }
            reader.skip();
            value = value * 16 + digit;
        }
        return value;
    }

    /** The tag an unquoted word stands for: a number by its suffix, a boolean byte, or a string. */
    private static Tag typed(String word) {
        // Only plain decimal numbers become numeric tags here. The game's parser also reads
        // hexadecimal and binary literals, underscores between digits, and signed or unsigned
        // suffixes. This stub turns all of these into strings, so "0x1F", "1_000" or "5ub" comes
        // back as a string tag.
        try {
            if (FLOAT.matcher(word).matches()) {
                return FloatTag.valueOf(Float.parseFloat(stripSuffix(word)));
            }
            if (BYTE.matcher(word).matches()) {
                return ByteTag.valueOf(Byte.parseByte(stripSuffix(word)));
            }
            if (LONG.matcher(word).matches()) {
                return LongTag.valueOf(Long.parseLong(stripSuffix(word)));
            }
            if (SHORT.matcher(word).matches()) {
                return ShortTag.valueOf(Short.parseShort(stripSuffix(word)));
            }
            if (INT.matcher(word).matches()) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (DOUBLE.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(stripSuffix(word)));
            }
            if (DOUBLE_NO_SUFFIX.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // Out of range: read as a string, like the game.
        }
        String lower = word.toLowerCase(Locale.ROOT);
        if (lower.equals("true")) {
            return ByteTag.valueOf(true);
        }
        if (lower.equals("false")) {
            return ByteTag.valueOf(false);
        }
        return StringTag.valueOf(word);
    }

    private static String stripSuffix(String word) {
        return word.substring(0, word.length() - 1);
    }

    private void enter() throws CommandSyntaxException {
        if (++depth > MAX_DEPTH) {
            throw error(reader, "Tag is nested too deeply");
        }
    }

    private static CommandSyntaxException error(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }
}
