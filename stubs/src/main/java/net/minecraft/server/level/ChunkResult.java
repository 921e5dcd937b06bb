// Stand-in for the game's chunk load result: the members this project calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;

/** A loaded chunk, or why it could not be loaded. */
public interface ChunkResult<T> {
    /** A result holding the value. */
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    /** A result holding no value, with the reason. */
    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(error);
    }

    /** The value, or {@code other} when there is none. */
    @Nullable
    T orElse(@Nullable T other);

    /** A loaded value. */
    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(@Nullable T other) {
            return value;
        }
    }

    /** A failed load. */
    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        @Nullable
        public T orElse(@Nullable T other) {
            return other;
        }
    }
}
