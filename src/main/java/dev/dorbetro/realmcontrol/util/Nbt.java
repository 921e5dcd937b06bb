package dev.dorbetro.realmcontrol.util;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;

/** Lenient NBT getters: a missing or mistyped value reads as empty, never as null. */
public final class Nbt {
    private Nbt() {
    }

    /** The keys of a compound, as a set of its own. */
    public static Set<String> keys(CompoundTag tag) {
        // A copy, so the tag may change while the caller iterates it, and changes to the set leave
        // the tag alone.
        return new LinkedHashSet<>(tag.keySet());
    }

    /** Whether the key holds a string. */
    public static boolean hasString(CompoundTag tag, String key) {
        return tag.get(key) instanceof StringTag;
    }

    /** The string at the key, or "" when it is missing or not a string. */
    public static String string(CompoundTag tag, String key) {
        // An empty string and a missing key both read as ""; hasString tells them apart.
        return tag.get(key) instanceof StringTag value ? value.value() : "";
    }

    /** The number at the key as an int, or 0 when it is missing or not a number. */
    public static int intValue(CompoundTag tag, String key) {
        return tag.get(key) instanceof NumericTag value ? value.intValue() : 0;
    }

    /** The compound at the key, or an empty one when it is missing or not a compound. */
    public static CompoundTag compound(CompoundTag tag, String key) {
        // A new, detached compound: writing to it does not change tag.
        return tag.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    /** The list at the key, or an empty one when it is missing or not a list. */
    public static ListTag compoundList(CompoundTag tag, String key) {
        // Returns any list, whatever its element type; compoundAt then reads non-compound elements
        // as empty.
        return tag.get(key) instanceof ListTag value ? value : new ListTag();
    }

    /** The compound at the index of a list, or an empty one when there is none. */
    public static CompoundTag compoundAt(ListTag list, int index) {
        // A negative or past-the-end index reads as empty rather than throwing.
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag value
                ? value : new CompoundTag();
    }
}
