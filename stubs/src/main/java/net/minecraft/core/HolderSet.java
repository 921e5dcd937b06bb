// Stand-in for the game's holder sets: the members this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

/** A set of holders: the holders a tag names, or a plain list. */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    /** Whether the set holds the holder. */
    boolean contains(Holder<T> holder);

    /** A set of the given holders. */
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> contents = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public boolean contains(Holder<T> holder) {
                return contents.contains(holder);
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return contents.iterator();
            }
        };
    }

    /** The holders a tag names. */
    final class Named<T> implements HolderSet<T> {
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
        public boolean contains(Holder<T> holder) {
            return contents.contains(holder);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
