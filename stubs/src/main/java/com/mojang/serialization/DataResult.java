// Stand-in for DataFixerUpper's DataResult: the members this project calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The outcome of encoding or decoding: either a value or an error message.
 *
 * @param <R> the value type
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    /** A successful result holding {@code value}. */
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    /** A failed result whose message is computed on demand. */
    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    /** The value, or empty when this is an error. */
    Optional<R> result();

    /** The error, or empty when this is a success. */
    Optional<Error<R>> error();

    /** Transforms the value of a success; an error passes through. */
    <U> DataResult<U> map(Function<? super R, ? extends U> function);

    /** Chains another step on the value of a success; an error passes through. */
    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function);

    /**
     * A successful result.
     *
     * @param value the value
     */
    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.of(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) {
            return function.apply(value);
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    /**
     * A failed result.
     *
     * @param messageSupplier computes the message
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        /** The error message. */
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
            // This stub's errors never hold a partial value, whereas real DataFixerUpper errors
            // may carry one, and map transforms it too.
            return new Error<>(messageSupplier);
        }

        @Override
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) {
            return new Error<>(messageSupplier);
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]";
        }
    }
}
