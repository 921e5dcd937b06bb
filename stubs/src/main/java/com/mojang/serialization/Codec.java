// Stand-in for DataFixerUpper's Codec: the members this project calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Decodes values of type {@code A} from, and encodes them to, any format described by a {@link DynamicOps}.
 *
 * @param <A> the value type
 */
public interface Codec<A> {

    /** Text values. */
    Codec<String> STRING = Codecs.STRING;
    /** Int values; a decoded number is truncated to an int. */
    Codec<Integer> INT = Codecs.INT;
    /** Boolean values; a decoded number counts as true when non-zero. */
    Codec<Boolean> BOOL = Codecs.BOOL;
    /** Float values; a decoded number is narrowed to a float. */
    Codec<Float> FLOAT = Codecs.FLOAT;

    /** Decodes {@code input}, or returns an error saying why it cannot. */
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Encodes {@code input} as a fresh value of the ops' format, or returns an error. */
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    /** Ints in {@code min..max} inclusive; other values fail to decode and to encode. */
    static Codec<Integer> intRange(int min, int max) {
        return INT.comapFlatMap(value -> Codecs.checkRange(value, min, max),
                value -> Codecs.checkRange(value, min, max).result().orElseThrow(
                        () -> new IllegalStateException("Value " + value + " outside of range [" + min + ":" + max + "]")));
    }

    /** Floats in {@code min..max} inclusive; other values fail to decode and to encode. */
    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.comapFlatMap(value -> Codecs.checkRange(value, min, max),
                value -> Codecs.checkRange(value, min, max).result().orElseThrow(
                        () -> new IllegalStateException("Value " + value + " outside of range [" + min + ":" + max + "]")));
    }

    /** Lists of this codec's values; one failing element fails the whole list. */
    default Codec<List<A>> listOf() {
        return new Codecs.ListCodec<>(this);
    }

    /** A record field named {@code name} that must be present. */
    default MapCodec<A> fieldOf(String name) {
        return new Codecs.FieldCodec<>(name, this);
    }

    /**
     * A record field named {@code name} that decodes to {@code defaultValue} when missing and is left
     * out when encoding the default; a present value that fails to decode is an error.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new Codecs.OptionalFieldCodec<>(name, this, defaultValue);
    }

    /** A record field named {@code name} that decodes to empty when missing and is left out when empty. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new Codecs.OptionalCodec<>(name, this);
    }

    /**
     * Values of several types in one map: this codec reads the {@code type} entry, and the map codec that
     * {@code codec} gives for that type reads the rest.
     */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return new Codecs.DispatchCodec<>(this, type, codec);
    }

    /**
     * A codec of {@code S} stored as this codec's {@code A}: decoding converts with {@code to}, which may
     * fail, and encoding converts back with {@code from}.
     */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return new Codecs.MappedCodec<>(this, to, from);
    }
}
