// Stand-in for the game's compound NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A map from names to tags. Typed getters read a value only when the stored tag has the right
 * kind (any numeric tag for numbers) and otherwise give empty or the fallback.
 */
public final class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** An empty compound. */
    public CompoundTag() {
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** The tag stored under the key, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** Stores the tag under the key and returns the tag it replaced, or null. */
    public Tag put(String key, Tag value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        return tags.put(key, value);
    }

    /** Stores a string tag. */
    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** Stores an int tag. */
    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    /** Stores a byte tag of 1 or 0. */
    public void putBoolean(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    /** Stores a byte tag. */
    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    /** Stores a short tag. */
    public void putShort(String key, short value) {
        put(key, ShortTag.valueOf(value));
    }

    /** Stores a long tag. */
    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    /** Stores a float tag. */
    public void putFloat(String key, float value) {
        put(key, FloatTag.valueOf(value));
    }

    /** Stores a double tag. */
    public void putDouble(String key, double value) {
        put(key, DoubleTag.valueOf(value));
    }

    /** Stores an int array tag holding the given array. */
    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    /** The text of a string tag under the key. */
    public Optional<String> getString(String key) {
        Tag tag = tags.get(key);
        return tag == null ? Optional.empty() : tag.asString();
    }

    /** The text of a string tag under the key, or the fallback. */
    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    /** The int value of a numeric tag under the key. */
    public Optional<Integer> getInt(String key) {
        return tags.get(key) instanceof NumericTag number ? Optional.of(number.intValue()) : Optional.empty();
    }

    /** The int value of a numeric tag under the key, or the fallback. */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof NumericTag number ? number.intValue() : fallback;
    }

    /** Whether a numeric tag under the key is non-zero, or the fallback. */
    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof NumericTag number ? number.byteValue() != 0 : fallback;
    }

    /** The double value of a numeric tag under the key, or the fallback. */
    public double getDoubleOr(String key, double fallback) {
        return tags.get(key) instanceof NumericTag number ? number.doubleValue() : fallback;
    }

    /** The float value of a numeric tag under the key, or the fallback. */
    public float getFloatOr(String key, float fallback) {
        return tags.get(key) instanceof NumericTag number ? number.floatValue() : fallback;
    }

    /** The short value of a numeric tag under the key, or the fallback. */
    public short getShortOr(String key, short fallback) {
        return tags.get(key) instanceof NumericTag number ? number.shortValue() : fallback;
    }

    /** The byte value of a numeric tag under the key, or the fallback. */
    public byte getByteOr(String key, byte fallback) {
        return tags.get(key) instanceof NumericTag number ? number.byteValue() : fallback;
    }

    /** The compound stored under the key (not a copy). */
    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    /** The compound stored under the key, or a new empty compound that is not stored. */
    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    /** The list stored under the key (not a copy). */
    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag list ? Optional.of(list) : Optional.empty();
    }

    /** The list stored under the key, or a new empty list that is not stored. */
    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    /** The array of an int array tag under the key (not a copy). */
    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? Optional.of(array.getAsIntArray()) : Optional.empty();
    }

    /** Whether any tag is stored under the key. */
    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** The keys, as a live view. */
    public Set<String> keySet() {
        return tags.keySet();
    }

    /** The number of entries. */
    public int size() {
        return tags.size();
    }

    /** Whether there are no entries. */
    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Removes the key and returns the tag it held, or null. */
    public Tag remove(String key) {
        return tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((key, value) -> out.tags.put(key, value.copy()));
        return out;
    }

    /**
     * Copies every entry of the other compound into this one; where both hold a compound under the
     * same key, the two are merged instead. Returns this compound.
     */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            Tag value = entry.getValue();
            if (value instanceof CompoundTag incoming && tags.get(entry.getKey()) instanceof CompoundTag existing) {
                existing.merge(incoming);
            } else {
                tags.put(entry.getKey(), value.copy());
            }
        }
        return this;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag value = entry.getValue();
            output.writeByte(value.getId());
            output.writeUTF(entry.getKey());
            value.write(output);
        }
        output.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** SNBT with keys in sorted order, quoted only when they hold other than {@code A-Za-z0-9._+-}. */
    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            if (out.length() > 1) {
                out.append(',');
            }
            out.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key));
            out.append(':').append(tags.get(key));
        }
        return out.append('}').toString();
    }
}
