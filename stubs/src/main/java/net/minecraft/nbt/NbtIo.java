// Stand-in for the game's binary NBT reader and writer: the members this project calls, plus gzip files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary NBT: a root compound written as a named tag (type byte, empty name, payload), big-endian,
 * with names and strings in modified UTF-8.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;
    private static final int CHUNK = 4096;

    private NbtIo() {
    }

    /** Reads one named root compound; fails when the root is not a compound. */
    public static CompoundTag read(DataInput input) throws IOException {
        // Reading here counts only nesting depth, through checkDepth, unlike the game's reader,
        // which also charges every tag to an NbtAccounter that can cap the total bytes read.
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag, got type " + type);
        }
        input.readUTF();
        return (CompoundTag) readPayload(input, type, 0);
    }

    /** Writes the compound as a named root tag with an empty name. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    /** Reads a gzip-compressed root compound from the stream, leaving the stream open. */
    public static CompoundTag readCompressed(InputStream input) throws IOException {
        // This stream is never closed, so the caller's stream stays open, unlike the game's
        // readCompressed, which reads inside try-with-resources and so closes the stream it was
        // given.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(in);
    }

    /** Reads a gzip-compressed root compound from the file. */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            return readCompressed(input);
        }
    }

    /** Writes the compound gzip-compressed to the stream and finishes the gzip trailer. */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        // Only finish() is called, so the caller's stream stays open, unlike the game's
        // writeCompressed, which writes inside try-with-resources and so closes the stream it was
        // given.
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, out);
        out.flush();
        gzip.finish();
    }

    /** Writes the compound gzip-compressed to the file, replacing it. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream output = Files.newOutputStream(file)) {
            writeCompressed(tag, output);
        }
    }

    private static Tag readPayload(DataInput input, byte type, int depth) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY:
                return new ByteArrayTag(readBytes(input, length(input)));
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_LIST:
                return readList(input, depth + 1);
            case Tag.TAG_COMPOUND:
                return readCompound(input, depth + 1);
            case Tag.TAG_INT_ARRAY:
                return new IntArrayTag(readInts(input, length(input)));
            case Tag.TAG_LONG_ARRAY:
                return new LongArrayTag(readLongs(input, length(input)));
            default:
                throw new IOException("Invalid NBT tag type " + type);
        }
    }

    private static CompoundTag readCompound(DataInput input, int depth) throws IOException {
        checkDepth(depth);
        CompoundTag compound = new CompoundTag();
        while (true) {
            byte type = input.readByte();
            if (type == Tag.TAG_END) {
                return compound;
            }
            String key = input.readUTF();
            compound.put(key, readPayload(input, type, depth));
        }
    }

    private static ListTag readList(DataInput input, int depth) throws IOException {
        checkDepth(depth);
        byte type = input.readByte();
        int size = length(input);
        if (type == Tag.TAG_END && size > 0) {
            throw new IOException("Missing type on ListTag");
        }
        ListTag list = new ListTag();
        for (int i = 0; i < size; i++) {
            list.addRead(readPayload(input, type, depth));
        }
        return list;
    }

    private static void checkDepth(int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }

    // Arrays grow as data arrives, so a corrupt length fails at end of input instead of allocating.
    private static byte[] readBytes(DataInput input, int length) throws IOException {
        byte[] out = new byte[Math.min(length, CHUNK)];
        int done = 0;
        while (done < length) {
            if (done == out.length) {
                out = Arrays.copyOf(out, (int) Math.min(length, out.length * 2L));
            }
            input.readFully(out, done, out.length - done);
            done = out.length;
        }
        return out;
    }

    private static int[] readInts(DataInput input, int length) throws IOException {
        int[] out = new int[Math.min(length, CHUNK)];
        for (int i = 0; i < length; i++) {
            if (i == out.length) {
                out = Arrays.copyOf(out, (int) Math.min(length, out.length * 2L));
            }
            out[i] = input.readInt();
        }
        return out;
    }

    private static long[] readLongs(DataInput input, int length) throws IOException {
        long[] out = new long[Math.min(length, CHUNK)];
        for (int i = 0; i < length; i++) {
            if (i == out.length) {
                out = Arrays.copyOf(out, (int) Math.min(length, out.length * 2L));
            }
            out[i] = input.readLong();
        }
        return out;
    }
}
