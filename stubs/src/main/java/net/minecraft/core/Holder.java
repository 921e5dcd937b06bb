// Stand-in for the game's registry holder: the members this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** A value, with its registry key when it is registered. */
public interface Holder<T> {
    /** The value held. */
    T value();

    /** The registry key, empty for a direct holder. */
    Optional<ResourceKey<T>> unwrapKey();

    /** A holder of a value that is not registered. */
    static <T> Holder<T> direct(T value) {
        // Identity equality; the game's direct holder is a record.
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> unwrapKey() {
                return Optional.empty();
            }
        };
    }

    /** A registered value with its key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
