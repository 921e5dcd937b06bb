// Stand-in for the game's list NBT tag: the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An ordered list of tags. Elements may be of mixed types; in binary NBT a mixed list is written
 * as a list of compounds with each non-compound element wrapped under the empty key.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private static final String WRAPPER_KEY = "";

    private final List<Tag> list = new ArrayList<>();

    /** An empty list. */
    public ListTag() {
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    /** The compound at the index, if the index is in range and holds a compound. */
    public Optional<CompoundTag> getCompound(int index) {
        return at(index) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    /** The compound at the index, or a new empty compound. */
    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    /** The text of the string tag at the index, or the fallback. */
    public String getStringOr(int index, String fallback) {
        Tag tag = at(index);
        return tag == null ? fallback : tag.asString().orElse(fallback);
    }

    /** The int value of the numeric tag at the index, or the fallback. */
    public int getIntOr(int index, int fallback) {
        return at(index) instanceof NumericTag number ? number.intValue() : fallback;
    }

    /** The double value of the numeric tag at the index, or the fallback. */
    public double getDoubleOr(int index, double fallback) {
        return at(index) instanceof NumericTag number ? number.doubleValue() : fallback;
    }

    /** The float value of the numeric tag at the index, or the fallback. */
    public float getFloatOr(int index, float fallback) {
        return at(index) instanceof NumericTag number ? number.floatValue() : fallback;
    }

    private Tag at(int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag tag : list) {
            out.list.add(tag.copy());
        }
        return out;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = elementType();
        boolean wrapped = type == TAG_COMPOUND && needsWrapping();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            if (wrapped && !(tag instanceof CompoundTag compound && !isWrapper(compound))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                wrapper.write(output);
            } else {
                tag.write(output);
            }
        }
    }

    /** The binary element type: end for an empty list, compound for a mixed one. */
    private byte elementType() {
        if (list.isEmpty()) {
            return TAG_END;
        }
        byte type = list.get(0).getId();
        for (Tag tag : list) {
            if (tag.getId() != type) {
                return TAG_COMPOUND;
            }
        }
        return type;
    }

    /** Whether any element needs the wrapper form to survive a read (mixed, or a wrapper lookalike). */
    private boolean needsWrapping() {
        for (Tag tag : list) {
            if (!(tag instanceof CompoundTag compound) || isWrapper(compound)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWrapper(CompoundTag compound) {
        return compound.size() == 1 && compound.contains(WRAPPER_KEY);
    }

    /** Appends an element read from binary NBT, unwrapping it when it is a wrapper compound. */
    void addRead(Tag tag) {
        list.add(tag instanceof CompoundTag compound && isWrapper(compound) ? compound.get(WRAPPER_KEY) : tag);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(list.get(i));
        }
        return out.append(']').toString();
    }
}
