// Stand-in for the game's block state property: the members this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/** A named block state property with its possible values. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;
    private final Function<T, String> names;

    public Property(String name, List<T> values, Function<T, String> names) {
        this.name = name;
        this.values = List.copyOf(values);
        this.names = names;
    }

    /** A property whose values are the given words. */
    public static Property<String> of(String name, String... values) {
        return new Property<>(name, List.of(values), Function.identity());
    }

    /** A property whose values are the whole numbers min..max. */
    public static Property<Integer> range(String name, int min, int max) {
        // Min and max are not checked here; the game's integer property rejects a min below 0 or a
        // max not above min.
        return new Property<>(name, java.util.stream.IntStream.rangeClosed(min, max).boxed().toList(),
                String::valueOf);
    }

    /** The property's name, such as {@code facing}. */
    public String getName() {
        return name;
    }

    /** The values the property can take, in order. */
    public List<T> getPossibleValues() {
        return values;
    }

    /** The text of a value, such as {@code north}. */
    public String getName(T value) {
        return names.apply(value);
    }

    /** The value a text names, empty when it names none. */
    public Optional<T> getValue(String text) {
        for (T value : values) {
            if (names.apply(value).equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
