// Stand-in for the game's registry reference codec: the members this project's structure sets use.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Codecs of holders written as their registry id. */
public final class RegistryFixedCodec {
    private RegistryFixedCodec() {
    }

    /** A holder of the registry, written as its id; decoding needs {@link RegistryOps} that hold the registry. */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps) || registryOps.<E>getter(registry).isEmpty()) {
                    return DataResult.error(() -> "No registry " + registry.identifier() + " to read a holder from");
                }
                return Identifier.CODEC.parse(ops, input).flatMap(id -> registryOps.<E>getter(registry).get().get(id)
                        .<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.identifier() + " entry: " + id)));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
                // Any ops work here, unlike the game's codec, which needs registry ops holding
                // this registry.
                return input.unwrapKey().<DataResult<T>>map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Unregistered holder: " + input));
            }
        };
    }
}
