// Stand-in for the platform's server lifecycle events: the members this project calls.
package dev.dorbetro.kineticcore.api.server.event;

import dev.dorbetro.kineticcore.api.event.KineticEventPriority;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Server lifecycle, tick and player events; the host fires them. */
public final class KineticServerEvents {
    private static final List<Listener<MinecraftServer>> STARTED = new CopyOnWriteArrayList<>();
    private static final List<Listener<MinecraftServer>> STOPPING = new CopyOnWriteArrayList<>();
    private static final List<Listener<MinecraftServer>> STOPPED = new CopyOnWriteArrayList<>();
    private static final List<Listener<MinecraftServer>> TICK_END = new CopyOnWriteArrayList<>();
    private static final List<Listener<ServerPlayer>> LOGIN = new CopyOnWriteArrayList<>();
    private static final List<Listener<DimensionChange>> CHANGED_DIMENSION = new CopyOnWriteArrayList<>();

    private KineticServerEvents() {
    }

    /** The part of a server tick a tick listener runs in. */
    public enum TickPhase {
        END
    }

    /** Runs when a player has moved from one dimension to another. */
    @FunctionalInterface
    public interface PlayerChangedDimension {
        void changed(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to);
    }

    private record DimensionChange(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
    }

    private record Listener<T>(KineticEventPriority priority, Consumer<T> action) {
    }

    /** Runs the listener once a server has started. */
    public static void onStarted(KineticEventPriority priority, Consumer<MinecraftServer> listener) {
        STARTED.add(new Listener<>(priority, listener));
    }

    /** Runs the listener when a server begins to stop. */
    public static void onStopping(KineticEventPriority priority, Consumer<MinecraftServer> listener) {
        STOPPING.add(new Listener<>(priority, listener));
    }

    /** Runs the listener after a server has stopped. */
    public static void onStopped(KineticEventPriority priority, Consumer<MinecraftServer> listener) {
        STOPPED.add(new Listener<>(priority, listener));
    }

    /** Runs the listener in the given phase of every server tick. */
    public static void onTick(KineticEventPriority priority, TickPhase phase, Consumer<MinecraftServer> listener) {
        TICK_END.add(new Listener<>(priority, listener));
    }

    /** Runs the listener when a player has logged in. */
    public static void onPlayerLogin(KineticEventPriority priority, Consumer<ServerPlayer> listener) {
        LOGIN.add(new Listener<>(priority, listener));
    }

    /** Runs the listener when a player has changed dimension. */
    public static void onPlayerChangedDimension(KineticEventPriority priority, PlayerChangedDimension listener) {
        CHANGED_DIMENSION.add(new Listener<>(priority, change -> listener.changed(change.player(), change.from(), change.to())));
    }

    /** Fires the started event. */
    public static void fireStarted(MinecraftServer server) {
        fire(STARTED, server);
    }

    /** Fires the stopping event. */
    public static void fireStopping(MinecraftServer server) {
        fire(STOPPING, server);
    }

    /** Fires the stopped event: the host calls this once a server has stopped. */
    public static void fireStopped(MinecraftServer server) {
        fire(STOPPED, server);
    }

    /** Fires the end-of-tick event. */
    public static void fireTick(MinecraftServer server) {
        fire(TICK_END, server);
    }

    /** Fires the login event. */
    public static void firePlayerLogin(ServerPlayer player) {
        fire(LOGIN, player);
    }

    /** Fires the changed-dimension event. */
    public static void firePlayerChangedDimension(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        fire(CHANGED_DIMENSION, new DimensionChange(player, from, to));
    }

    private static <T> void fire(List<Listener<T>> listeners, T value) {
        listeners.stream().sorted(Comparator.comparing(Listener::priority)).forEach(listener -> listener.action().accept(value));
    }
}
