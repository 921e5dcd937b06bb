// Stand-in for the game's registry: the members this project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Registered values by identifier, with their tags. */
public class Registry<T> implements HolderLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Registers value under id and returns it. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    /** Registers value under id, replacing an earlier value of that id. */
    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        // A repeated id replaces the old entry here; the game's registry throws on a duplicate
        // key.
        Holder.Reference<T> old = byId.get(id);
        if (old != null) {
            byValue.remove(old.value());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Binds a tag to the registered values of the given ids; unknown ids are skipped. */
    public synchronized void bindTag(TagKey<T> tag, List<Identifier> members) {
        List<Holder<T>> holders = new ArrayList<>();
        for (Identifier member : members) {
            Holder.Reference<T> holder = byId.get(member);
            if (holder != null) {
                holders.add(holder);
            }
        }
        tags.put(tag, new HolderSet.Named<>(tag, holders));
    }

    /** Encodes a registered value as its id; unknown ids fail to decode. */
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            T value = getValue(id);
            return value == null ? DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id)
                    : DataResult.success(value);
        }, value -> {
            // An unregistered value throws here, where the game's codec returns an error result.
            Identifier id = getKey(value);
            if (id == null) {
                throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
            }
            return id;
        });
    }

    /** The key of this registry. */
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** The id of a registered value, null when it is not registered. */
    @Nullable
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    /** The value of an id, null when there is none. */
    @Nullable
    public synchronized T getValue(@Nullable Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder == null ? null : holder.value();
    }

    /** The value of an id. */
    public Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    /** The holder of an id. */
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The holder of a key; empty when the key is of another registry or not registered. */
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return key.registry().equals(this.key.identifier()) ? get(key.identifier()) : Optional.empty();
    }

    /** Whether the id is registered. */
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    /** The registered ids. */
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    /** The holders of a tag, empty when the tag is not bound. */
    public synchronized Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /** The bound tags. */
    public synchronized Stream<HolderSet.Named<T>> getTags() {
        return new ArrayList<>(tags.values()).stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        byId.values().forEach(holder -> values.add(holder.value()));
        return values.iterator();
    }
}
