// Stand-in for the platform's packet buffer: the members this project calls, over real bytes.
package dev.dorbetro.kineticcore.api.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** A packet's bytes: written in order, then read back in the same order. */
public final class NetworkBuffer {
    private static final int MAX_COMPONENT = 262144;
    private final ByteArrayOutputStream out;
    private final ByteBuffer in;

    /** An empty buffer to write to. */
    public NetworkBuffer() {
        this.out = new ByteArrayOutputStream();
        this.in = null;
    }

    /** A buffer that reads the given bytes. */
    public NetworkBuffer(byte[] data) {
        this.out = null;
        this.in = ByteBuffer.wrap(data);
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public void writeByte(int value) {
        out.write(value);
    }

    public int readUnsignedByte() {
        return in.get() & 0xff;
    }

    public void writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return in.get() != 0;
    }

    public void writeInt(int value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
    }

    public int readInt() {
        return in.getInt();
    }

    public void writeLong(long value) {
        out.writeBytes(ByteBuffer.allocate(8).putLong(value).array());
    }

    public long readLong() {
        return in.getLong();
    }

    public void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** Writes an int in 7-bit groups, low first; a negative value takes five bytes and reads back. */
    public void writeVarInt(int value) {
        while ((value & ~0x7f) != 0) {
            out.write(value & 0x7f | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            int b = in.get();
            value |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** Writes a string of at most maxChars characters as its UTF-8 length and bytes. */
    public void writeUtf(String value, int maxChars) {
        if (value.length() > maxChars) {
            throw new IllegalArgumentException("String longer than " + maxChars + " characters");
        }
        writeByteArray(value.getBytes(StandardCharsets.UTF_8), maxChars * 3);
    }

    /** Reads a string written by {@link #writeUtf}; fails past maxChars characters. */
    public String readUtf(int maxChars) {
        String value = new String(readByteArray(maxChars * 3), StandardCharsets.UTF_8);
        if (value.length() > maxChars) {
            throw new IllegalStateException("String longer than " + maxChars + " characters");
        }
        return value;
    }

    /** Writes a byte array of at most maxBytes as its length and bytes. */
    public void writeByteArray(byte[] value, int maxBytes) {
        if (value.length > maxBytes) {
            throw new IllegalArgumentException("Byte array longer than " + maxBytes);
        }
        writeVarInt(value.length);
        out.writeBytes(value);
    }

    /** Reads a byte array written by {@link #writeByteArray}; fails past maxBytes. */
    public byte[] readByteArray(int maxBytes) {
        int length = readVarInt();
        if (length < 0 || length > maxBytes || length > in.remaining()) {
            throw new IllegalStateException("Bad byte array length " + length);
        }
        byte[] value = new byte[length];
        in.get(value);
        return value;
    }

    /** The bytes left to read. */
    public int readableBytes() {
        return in.remaining();
    }

    /** Writes a text component as its shown text. */
    public void writeComponent(Component value) {
        writeUtf(value.getString(), MAX_COMPONENT);
    }

    /** Reads a text component written by {@link #writeComponent}. */
    public Component readComponent() {
        return Component.literal(readUtf(MAX_COMPONENT));
    }

    public void writeEnum(Enum<?> value) {
        writeVarInt(value.ordinal());
    }

    public <E extends Enum<E>> E readEnum(Class<E> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public void writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }
}
