// Stand-in for the game's registry-aware ops: the members this project calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/**
 * Ops of another format made for a set of registries; every read and write is passed to the
 * wrapped ops, and codecs of registered values look their ids up through {@link #getter}.
 *
 * @param <T> the format's value type
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    @Nullable
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, @Nullable HolderLookup.Provider lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    /** Ops reading and writing like {@code delegate}, made for the registries of {@code lookup}. */
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, Object lookup) {
        // Any other lookup object is dropped here, giving ops with no registries, where the game's
        // create types its lookup parameter.
        return new RegistryOps<>(delegate instanceof RegistryOps<T> wrapped ? wrapped.delegate : delegate,
                lookup instanceof HolderLookup.Provider provider ? provider : null);
    }

    /** The registry that key names, empty when these ops have no such registry. */
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) {
        try {
            return lookup == null ? Optional.empty() : Optional.of(lookup.<E>lookupOrThrow(key));
        } catch (IllegalStateException missing) {
            return Optional.empty();
        }
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createByte(byte value) {
        return delegate.createByte(value);
    }

    @Override
    public T createShort(short value) {
        return delegate.createShort(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createLong(long value) {
        return delegate.createLong(value);
    }

    @Override
    public T createFloat(float value) {
        return delegate.createFloat(value);
    }

    @Override
    public T createDouble(double value) {
        return delegate.createDouble(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createList(List<T> elements) {
        return delegate.createList(elements);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<List<T>> getList(T input) {
        return delegate.getList(input);
    }

    @Override
    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return delegate.convertTo(outOps instanceof RegistryOps<U> wrapped ? wrapped.delegate : outOps, input);
    }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
