// Stand-in for DataFixerUpper's Products: the record-field groups that RecordCodecBuilder builds.
package com.mojang.serialization.codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Groups of 1 to 12 record fields made by {@link RecordCodecBuilder.Instance#group}; a group grows with
 * {@code and} and becomes a record codec with {@code apply(instance, constructor)}. The type {@code F} is
 * {@code RecordCodecBuilder.Mu<O>} for records of type {@code O}.
 */
public final class Products {
    private Products() {
    }

    /**
     * A field of kind {@code F} holding an {@code A}; {@link RecordCodecBuilder} is the only kind.
     *
     * @param <F> the kind, {@code RecordCodecBuilder.Mu<O>}
     * @param <A> the field's value type
     */
    public interface App<F, A> {
    }

    /** A function of 3 arguments. */
    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3);
    }

    /** A function of 4 arguments. */
    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    /** A function of 5 arguments. */
    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
    }

    /** A function of 6 arguments. */
    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    /** A function of 7 arguments. */
    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7);
    }

    /** A function of 8 arguments. */
    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    /** A function of 9 arguments. */
    @FunctionalInterface
    public interface Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9);
    }

    /** A function of 10 arguments. */
    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    /** A function of 11 arguments. */
    @FunctionalInterface
    public interface Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11);
    }

    /** A function of 12 arguments. */
    @FunctionalInterface
    public interface Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> {
        /** Applies this function. */
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10, T11 t11, T12 t12);
    }

    /** Concatenates two field lists. */
    static List<RecordCodecBuilder<?, ?>> join(List<RecordCodecBuilder<?, ?>> first, List<RecordCodecBuilder<?, ?>> second) {
        List<RecordCodecBuilder<?, ?>> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    /** Appends one field to a field list. */
    static List<RecordCodecBuilder<?, ?>> join(List<RecordCodecBuilder<?, ?>> first, App<?, ?> field) {
        List<RecordCodecBuilder<?, ?>> all = new ArrayList<>(first);
        all.add((RecordCodecBuilder<?, ?>) field);
        return all;
    }

    /** A group of 1 field. */
    public static final class P1<F, T1> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P1(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T2> P2<F, T1, T2> and(App<F, T2> t2) {
            return new P2<>(join(fields, t2));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2> P2<F, T1, T2> and(P1<F, T2> other) {
            return new P2<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> other) {
            return new P3<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> other) {
            return new P4<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P4<F, T2, T3, T4, T5> other) {
            return new P5<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P5<F, T2, T3, T4, T5, T6> other) {
            return new P6<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P6<F, T2, T3, T4, T5, T6, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P7<F, T2, T3, T4, T5, T6, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P8<F, T2, T3, T4, T5, T6, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P9<F, T2, T3, T4, T5, T6, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P10<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P11<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, O> function) {
            // This stub ignores the instance argument and builds the codec from the field list
            // alone, unlike DataFixerUpper, where apply builds its result through the instance.
            // This is so for every apply in this file.
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0]));
        }
    }

    /** A group of 2 fields. */
    public static final class P2<F, T1, T2> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P2(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) {
            return new P3<>(join(fields, t3));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3> P3<F, T1, T2, T3> and(P1<F, T3> other) {
            return new P3<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> other) {
            return new P4<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P3<F, T3, T4, T5> other) {
            return new P5<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P4<F, T3, T4, T5, T6> other) {
            return new P6<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P5<F, T3, T4, T5, T6, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P6<F, T3, T4, T5, T6, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P7<F, T3, T4, T5, T6, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P8<F, T3, T4, T5, T6, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P9<F, T3, T4, T5, T6, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P10<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1]));
        }
    }

    /** A group of 3 fields. */
    public static final class P3<F, T1, T2, T3> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P3(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) {
            return new P4<>(join(fields, t4));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4> P4<F, T1, T2, T3, T4> and(P1<F, T4> other) {
            return new P4<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5> P5<F, T1, T2, T3, T4, T5> and(P2<F, T4, T5> other) {
            return new P5<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P3<F, T4, T5, T6> other) {
            return new P6<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P4<F, T4, T5, T6, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P5<F, T4, T5, T6, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P6<F, T4, T5, T6, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P7<F, T4, T5, T6, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P8<F, T4, T5, T6, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P9<F, T4, T5, T6, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2]));
        }
    }

    /** A group of 4 fields. */
    public static final class P4<F, T1, T2, T3, T4> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P4(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t5) {
            return new P5<>(join(fields, t5));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5> P5<F, T1, T2, T3, T4, T5> and(P1<F, T5> other) {
            return new P5<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P2<F, T5, T6> other) {
            return new P6<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P3<F, T5, T6, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P4<F, T5, T6, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P5<F, T5, T6, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P6<F, T5, T6, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P7<F, T5, T6, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P8<F, T5, T6, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3]));
        }
    }

    /** A group of 5 fields. */
    public static final class P5<F, T1, T2, T3, T4, T5> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P5(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(App<F, T6> t6) {
            return new P6<>(join(fields, t6));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(P1<F, T6> other) {
            return new P6<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P2<F, T6, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<F, T6, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P4<F, T6, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P5<F, T6, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P6<F, T6, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P7<F, T6, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4]));
        }
    }

    /** A group of 6 fields. */
    public static final class P6<F, T1, T2, T3, T4, T5, T6> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P6(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(App<F, T7> t7) {
            return new P7<>(join(fields, t7));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P1<F, T7> other) {
            return new P7<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P2<F, T7, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P3<F, T7, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P4<F, T7, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P5<F, T7, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P6<F, T7, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5]));
        }
    }

    /** A group of 7 fields. */
    public static final class P7<F, T1, T2, T3, T4, T5, T6, T7> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P7(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(App<F, T8> t8) {
            return new P8<>(join(fields, t8));
        }

        /** This group followed by the fields of {@code other}. */
        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P1<F, T8> other) {
            return new P8<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P2<F, T8, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P3<F, T8, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P4<F, T8, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P5<F, T8, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6]));
        }
    }

    /** A group of 8 fields. */
    public static final class P8<F, T1, T2, T3, T4, T5, T6, T7, T8> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P8(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<F, T9> t9) {
            return new P9<>(join(fields, t9));
        }

        /** This group followed by the fields of {@code other}. */
        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P1<F, T9> other) {
            return new P9<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P2<F, T9, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P3<F, T9, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P4<F, T9, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6], (T8) values[7]));
        }
    }

    /** A group of 9 fields. */
    public static final class P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P9(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(App<F, T10> t10) {
            return new P10<>(join(fields, t10));
        }

        /** This group followed by the fields of {@code other}. */
        public <T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P1<F, T10> other) {
            return new P10<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P2<F, T10, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P3<F, T10, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6], (T8) values[7], (T9) values[8]));
        }
    }

    /** A group of 10 fields. */
    public static final class P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P10(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(App<F, T11> t11) {
            return new P11<>(join(fields, t11));
        }

        /** This group followed by the fields of {@code other}. */
        public <T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P1<F, T11> other) {
            return new P11<>(join(fields, other.fields));
        }

        /** This group followed by the fields of {@code other}. */
        public <T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P2<F, T11, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6], (T8) values[7], (T9) values[8], (T10) values[9]));
        }
    }

    /** A group of 11 fields. */
    public static final class P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P11(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** This group with one more field. */
        public <T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(App<F, T12> t12) {
            return new P12<>(join(fields, t12));
        }

        /** This group followed by the fields of {@code other}. */
        public <T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P1<F, T12> other) {
            return new P12<>(join(fields, other.fields));
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> function) {
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6], (T8) values[7], (T9) values[8], (T10) values[9], (T11) values[10]));
        }
    }

    /** A group of 12 fields. */
    public static final class P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        final List<RecordCodecBuilder<?, ?>> fields;

        P12(List<RecordCodecBuilder<?, ?>> fields) {
            this.fields = fields;
        }

        /** The record codec that decodes these fields and passes them to {@code function}. */
        @SuppressWarnings("unchecked")
        public <O> RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, O> function) {
            // Groups stop at 12 fields in this stub, so P12 has no and methods, unlike
            // DataFixerUpper's Products, which go up to 16 fields.
            return RecordCodecBuilder.build(fields, values -> function.apply((T1) values[0], (T2) values[1], (T3) values[2], (T4) values[3], (T5) values[4], (T6) values[5], (T7) values[6], (T8) values[7], (T9) values[8], (T10) values[9], (T11) values[10], (T12) values[11]));
        }
    }
}
