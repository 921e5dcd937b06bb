// Stand-in for DataFixerUpper's built-in codecs: the implementations behind Codec's members.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** The codec implementations behind {@link Codec}'s constants and methods. */
final class Codecs {
    private Codecs() {
    }

    static final Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    static final Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    static final Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    static final Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    static DataResult<Float> checkRange(float value, float min, float max) {
        return value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    static DataResult<Integer> checkRange(int value, int min, int max) {
        return value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    /** A codec of {@code S} stored as an {@code A}. */
    static final class MappedCodec<A, S> implements Codec<S> {
        private final Codec<A> base;
        private final Function<? super A, ? extends DataResult<? extends S>> to;
        private final Function<? super S, ? extends A> from;

        MappedCodec(Codec<A> base, Function<? super A, ? extends DataResult<? extends S>> to,
                    Function<? super S, ? extends A> from) {
            this.base = base;
            this.to = to;
            this.from = from;
        }

        @Override
        public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
            return base.parse(ops, input).flatMap(value -> to.apply(value).map(converted -> (S) converted));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
            A converted;
            // A RuntimeException thrown by from, such as the one intRange and floatRange throw for
            // an out-of-range value, becomes an error result in this stub; DataFixerUpper's
            // comapFlatMap applies from directly, so such an exception propagates to the caller.
            try {
                converted = from.apply(input);
            } catch (RuntimeException e) {
                return DataResult.error(() -> String.valueOf(e.getMessage()));
            }
            return base.encodeStart(ops, converted);
        }

        @Override
        public String toString() {
            return base + "[mapped]";
        }
    }

    /** Lists of the element codec's values. */
    static final class ListCodec<A> implements Codec<List<A>> {
        private final Codec<A> element;

        ListCodec(Codec<A> element) {
            this.element = element;
        }

        @Override
        public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
            return ops.getList(input).flatMap(values -> {
                List<A> decoded = new ArrayList<>(values.size());
                for (int i = 0; i < values.size(); i++) {
                    DataResult<A> result = element.parse(ops, values.get(i));
                    // Decoding stops at the first element that fails, and the error carries no
                    // partial list. DataFixerUpper's list codec goes on past failed elements and
                    // returns the elements that did decode as a partial result alongside the
                    // error.
                    if (result instanceof DataResult.Error<A> error) {
                        int index = i;
                        return DataResult.error(() -> "Element " + index + ": " + error.message());
                    }
                    decoded.add(result.result().orElseThrow());
                }
                return DataResult.success(decoded);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
            List<T> encoded = new ArrayList<>(input.size());
            for (A value : input) {
                DataResult<T> result = element.encodeStart(ops, value);
                if (result instanceof DataResult.Error<T> error) {
                    return DataResult.error(error.messageSupplier());
                }
                encoded.add(result.result().orElseThrow());
            }
            return DataResult.success(ops.createList(encoded));
        }

        @Override
        public String toString() {
            return "ListCodec[" + element + "]";
        }
    }

    /** A required record field. */
    static final class FieldCodec<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;

        FieldCodec(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            if (value == null) {
                return DataResult.error(() -> "No key " + name + " in " + input.keySet());
            }
            return prefixed(name, codec.parse(ops, value));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
            return prefixed(name, codec.encodeStart(ops, input)).map(value -> {
                Map<String, T> out = new LinkedHashMap<>(prefix);
                out.put(name, value);
                return out;
            });
        }

        @Override
        public String toString() {
            return "Field[" + name + ": " + codec + "]";
        }
    }

    /** A record field with a default used when it is missing. */
    static final class OptionalFieldCodec<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;
        private final A defaultValue;

        OptionalFieldCodec(String name, Codec<A> codec, A defaultValue) {
            this.name = name;
            this.codec = codec;
            this.defaultValue = defaultValue;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            if (value == null) {
                return DataResult.success(defaultValue);
            }
            return prefixed(name, codec.parse(ops, value));
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
            if (Objects.equals(input, defaultValue)) {
                return DataResult.success(prefix);
            }
            return prefixed(name, codec.encodeStart(ops, input)).map(value -> {
                Map<String, T> out = new LinkedHashMap<>(prefix);
                out.put(name, value);
                return out;
            });
        }

        @Override
        public String toString() {
            return "OptionalField[" + name + ": " + codec + "]";
        }
    }

    /** A record field that is empty when missing. */
    static final class OptionalCodec<A> extends MapCodec<Optional<A>> {
        private final String name;
        private final Codec<A> codec;

        OptionalCodec(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            return value == null ? DataResult.success(Optional.empty())
                    : prefixed(name, codec.parse(ops, value)).map(Optional::of);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
            if (input.isEmpty()) {
                return DataResult.success(prefix);
            }
            return prefixed(name, codec.encodeStart(ops, input.get())).map(value -> {
                Map<String, T> out = new LinkedHashMap<>(prefix);
                out.put(name, value);
                return out;
            });
        }
    }

    /** Values whose {@code type} entry picks the map codec of the rest. */
    static final class DispatchCodec<A, E> implements Codec<E> {
        private final Codec<A> typeCodec;
        private final Function<? super E, ? extends A> type;
        private final Function<? super A, ? extends MapCodec<? extends E>> codec;

        DispatchCodec(Codec<A> typeCodec, Function<? super E, ? extends A> type,
                      Function<? super A, ? extends MapCodec<? extends E>> codec) {
            this.typeCodec = typeCodec;
            this.type = type;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                T key = entries.get("type");
                if (key == null) {
                    return DataResult.error(() -> "No key type in " + entries.keySet());
                }
                return prefixed("type", typeCodec.parse(ops, key))
                        .flatMap(value -> codec.apply(value).decode(ops, entries).map(decoded -> (E) decoded));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
            A value = type.apply(input);
            MapCodec<E> fields = (MapCodec<E>) codec.apply(value);
            return typeCodec.encodeStart(ops, value).flatMap(key -> {
                Map<String, T> prefix = new LinkedHashMap<>();
                prefix.put("type", key);
                return fields.encode(input, ops, prefix);
            }).map(ops::createMap);
        }
    }

    private static <R> DataResult<R> prefixed(String name, DataResult<R> result) {
        if (result instanceof DataResult.Error<R> error) {
            return DataResult.error(() -> name + ": " + error.message());
        }
        return result;
    }
}
