// Stand-in for the platform's server lifecycle events: the members this project calls.
package dev.dorbetro.kineticcore.api.server.event;

import dev.dorbetro.kineticcore.api.event.KineticEventPriority;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** Server lifecycle events; the host fires them. */
public final class KineticServerEvents {
    private static final List<Listener> STOPPED = new CopyOnWriteArrayList<>();

    private KineticServerEvents() {
    }

    private record Listener(KineticEventPriority priority, Consumer<MinecraftServer> action) {
    }

    /** Runs the listener after a server has stopped. */
    public static void onStopped(KineticEventPriority priority, Consumer<MinecraftServer> listener) {
        STOPPED.add(new Listener(priority, listener));
    }

    /** Fires the stopped event: the host calls this once a server has stopped. */
    public static void fireStopped(MinecraftServer server) {
        STOPPED.stream().sorted(Comparator.comparing(Listener::priority)).forEach(listener -> listener.action().accept(server));
    }
}
