// Stand-in for the game's registry codecs: the holder-set codec this project's structures use.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.tags.TagKey;

/** Codecs of sets of registered values. */
public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /**
     * A set written as {@code #namespace:tag} (the tag's holders, which must be bound) or as one id;
     * decoding needs {@link RegistryOps} that hold the registry.
     */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<HolderSet<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps) || registryOps.<E>getter(registry).isEmpty()) {
                    return DataResult.error(() -> "No registry " + registry.identifier() + " to read a holder set from");
                }
                HolderGetter<E> getter = registryOps.<E>getter(registry).get();
                // Only a text is read here: a tag or one id. The game's codec also takes a list of
                // ids and writes a direct set of several holders as such a list, while this stub
                // fails on both.
                return ops.getStringValue(input).flatMap(text -> {
                    boolean tag = text.startsWith("#");
                    Identifier id = Identifier.tryParse(tag ? text.substring(1) : text);
                    if (id == null) {
                        return DataResult.error(() -> "Not a valid identifier: " + text);
                    }
                    if (tag) {
                        return getter.get(TagKey.create(registry, id)).<DataResult<HolderSet<E>>>map(DataResult::success)
                                .orElseGet(() -> DataResult.error(() -> "Missing tag: " + text));
                    }
                    return getter.get(id).<DataResult<HolderSet<E>>>map(holder -> DataResult.success(HolderSet.direct(List.of(holder))))
                            .orElseGet(() -> DataResult.error(() -> "Missing element: " + text));
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<E> input) {
                if (input instanceof HolderSet.Named<E> named) {
                    return DataResult.success(ops.createString("#" + named.key().location()));
                }
                List<Identifier> ids = new ArrayList<>();
                input.forEach(holder -> holder.unwrapKey().ifPresent(key -> ids.add(key.identifier())));
                return ids.size() == 1 ? DataResult.success(ops.createString(ids.getFirst().toString()))
                        : DataResult.error(() -> "Only a tag or one registered value can be written");
            }
        };
    }
}
