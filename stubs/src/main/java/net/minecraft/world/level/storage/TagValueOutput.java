// Stand-in for the game's NBT save target: the members this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Collects saved data into a compound tag. */
public final class TagValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {
    }

    /** An empty output that encodes with the given registries. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        // Both arguments are ignored here, unlike the game.
        return new TagValueOutput();
    }

    /** The tag being written. */
    public CompoundTag tag() {
        return tag;
    }

    /** The saved data. */
    public CompoundTag buildResult() {
        return tag;
    }
}
