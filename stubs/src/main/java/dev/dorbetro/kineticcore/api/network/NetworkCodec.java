// Stand-in for the platform's packet codec: the members this project calls.
package dev.dorbetro.kineticcore.api.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Writes a packet to a buffer and reads it back. */
public record NetworkCodec<M>(BiConsumer<NetworkBuffer, M> writer, Function<NetworkBuffer, M> reader) {
    /** A codec from a writer and a reader. */
    public static <M> NetworkCodec<M> of(BiConsumer<NetworkBuffer, M> writer, Function<NetworkBuffer, M> reader) {
        return new NetworkCodec<>(writer, reader);
    }
}
