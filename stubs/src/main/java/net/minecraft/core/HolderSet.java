// Stand-in for the game's holder sets: the members this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

/** Sets of holders. */
public final class HolderSet {
    private HolderSet() {
    }

    /** The holders a tag names. */
    public static final class Named<T> implements Iterable<Holder<T>> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = new ArrayList<>(contents);
        }

        /** The tag. */
        public TagKey<T> key() {
            return key;
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
