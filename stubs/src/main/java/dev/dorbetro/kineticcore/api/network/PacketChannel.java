// Stand-in for the platform's packet channel: a loopback that sends real bytes between the two sides.
package dev.dorbetro.kineticcore.api.network;

import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.runtime.KineticServerRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A channel of numbered packets. Each packet is encoded through its codec into bytes and decoded
 * on the other side; server handlers run on the server's task queue, client handlers on the
 * client's.
 */
public final class PacketChannel {
    private final Identifier id;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byId = new HashMap<>();

    private PacketChannel(Identifier id) {
        this.id = id;
    }

    /** A channel of the given id and version. */
    public static PacketChannel create(Identifier id, String version, NetworkVersionPolicy policy) {
        return new PacketChannel(id);
    }

    /** Registers a packet the client sends to the server. */
    public <M> void registerServerbound(int packetId, Class<M> type, NetworkCodec<M> codec,
            BiConsumer<M, ServerPacketContext> handler) {
        register(new Registration<>(packetId, codec, handler, null), type);
    }

    /** Registers a packet the server sends to the client. */
    public <M> void registerClientbound(int packetId, Class<M> type, NetworkCodec<M> codec, Consumer<M> handler) {
        register(new Registration<>(packetId, codec, null, handler), type);
    }

    private void register(Registration<?> registration, Class<?> type) {
        if (byId.putIfAbsent(registration.id, registration) != null) {
            throw new IllegalStateException("Packet id " + registration.id + " taken on " + id);
        }
        byType.put(type, registration);
    }

    /** Sends a packet from the client to the server, as the client's player. */
    public <M> void sendToServer(M message) {
        MinecraftServer server = KineticServerRuntime.currentServer();
        ServerPlayer sender = server == null || KineticClientRuntime.connection() == null ? null
                : server.getPlayerList().getPlayer(KineticClientRuntime.connection());
        if (sender == null) {
            return;
        }
        M decoded = transfer(message);
        Registration<M> registration = registration(message);
        if (registration.server == null) {
            throw new IllegalStateException("Not a serverbound packet: " + message.getClass());
        }
        server.execute(() -> registration.server.accept(decoded, new ServerPacketContext(sender)));
    }

    /** Sends a packet from the server to a player; only the client's own player receives it. */
    public <M> void sendToPlayer(ServerPlayer player, M message) {
        M decoded = transfer(message);
        Registration<M> registration = registration(message);
        if (registration.client == null) {
            throw new IllegalStateException("Not a clientbound packet: " + message.getClass());
        }
        if (player.getUUID().equals(KineticClientRuntime.connection())) {
            KineticClientRuntime.execute(() -> registration.client.accept(decoded));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> Registration<M> registration(M message) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalStateException("Unregistered packet " + message.getClass() + " on " + id);
        }
        return registration;
    }

    /** Encodes the packet with its id, then decodes the bytes as the receiving side does. */
    @SuppressWarnings("unchecked")
    private <M> M transfer(M message) {
        NetworkBuffer out = new NetworkBuffer();
        Registration<M> registration = registration(message);
        out.writeVarInt(registration.id);
        registration.codec.writer().accept(out, message);
        NetworkBuffer in = new NetworkBuffer(out.toByteArray());
        Registration<M> received = (Registration<M>) byId.get(in.readVarInt());
        M decoded = received.codec.reader().apply(in);
        if (in.readableBytes() != 0) {
            throw new IllegalStateException("Packet " + message.getClass().getSimpleName() + " left "
                    + in.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    private record Registration<M>(int id, NetworkCodec<M> codec, BiConsumer<M, ServerPacketContext> server,
            Consumer<M> client) {
    }
}
