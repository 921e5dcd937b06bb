// Stand-in for the platform's client runtime: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The client that runs in this process, if any. */
public final class KineticClientRuntime {
    private static volatile boolean running;
    private static volatile ClientLevel level;
    private static volatile UUID connection;
    private static volatile Thread thread;
    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();
    private static final List<Component> MESSAGES = new ArrayList<>();

    private KineticClientRuntime() {
    }

    /** Whether a client runs in this process; set by the host. */
    public static boolean running() {
        return running;
    }

    /** Set by the host when the client starts or stops. */
    public static void setRunning(boolean value) {
        running = value;
    }

    /** The level the client shows, null outside a world. */
    @Nullable
    public static ClientLevel currentLevel() {
        return level;
    }

    /** Set by the host when the client joins or leaves a world. */
    public static void setLevel(@Nullable ClientLevel value) {
        level = value;
    }

    /** The server player this client plays as, null when not connected; set by the host. */
    @Nullable
    public static UUID connection() {
        return connection;
    }

    /** Connects the client to the server player of that UUID, or disconnects it with null. */
    public static void setConnection(@Nullable UUID player) {
        connection = player;
    }

    /** Runs the task at once when called from the client's tick, else on the next client tick. */
    public static void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            TASKS.add(task);
        }
    }

    /** Advances the client by one tick: runs the queued tasks. Called by the host. */
    public static void tick() {
        thread = Thread.currentThread();
        try {
            for (Runnable task; (task = TASKS.poll()) != null; ) {
                task.run();
            }
        } finally {
            thread = null;
        }
    }

    /** Shows a message in the chat, or above the hotbar when overlay is set. */
    public static void displayClientMessage(Component message, boolean overlay) {
        synchronized (MESSAGES) {
            MESSAGES.add(message);
        }
    }

    /** The messages shown so far, in order. */
    public static List<Component> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }
}
