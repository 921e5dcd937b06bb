// Stand-in for the game's NBT helpers: the members this project calls.
package net.minecraft.nbt;

/**
 * Helpers over NBT tags.
 */
public final class NbtUtils {
    private NbtUtils() {
    }

    /**
     * Whether the actual tag satisfies the expected one. A null expected tag matches anything.
     * Otherwise both must be the same kind of tag; a compound matches when every key of the
     * expected compound matches in the actual one; with partialLists, a list matches when each
     * expected element matches some actual element (an empty expected list only matches an empty
     * list); everything else must be equal.
     */
    public static boolean compareNbt(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) {
            return true;
        }
        if (actual == null || !expected.getClass().equals(actual.getClass())) {
            return false;
        }
        if (expected instanceof CompoundTag expectedCompound) {
            CompoundTag actualCompound = (CompoundTag) actual;
            for (String key : expectedCompound.keySet()) {
                if (!compareNbt(expectedCompound.get(key), actualCompound.get(key), partialLists)) {
                    return false;
                }
            }
            return true;
        }
        if (expected instanceof ListTag expectedList && partialLists) {
            ListTag actualList = (ListTag) actual;
            if (expectedList.isEmpty()) {
                return actualList.isEmpty();
            }
            for (Tag wanted : expectedList) {
                boolean found = false;
                for (Tag candidate : actualList) {
                    if (compareNbt(wanted, candidate, partialLists)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return expected.equals(actual);
    }
}
