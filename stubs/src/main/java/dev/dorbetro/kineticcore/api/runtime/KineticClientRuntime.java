// Stand-in for the platform's client runtime: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.HitResult;

/**
 * The client that runs in this process, if any. Its state (player, crosshair target, keys held,
 * screen, window size) is whatever the host or a test last set.
 */
public final class KineticClientRuntime {
    private static volatile boolean running;
    private static volatile ClientLevel level;
    private static volatile UUID connection;
    private static volatile Thread thread;
    private static volatile long connectionRevision;
    private static volatile LocalPlayer player;
    private static volatile HitResult hitResult;
    private static volatile Object screen;
    private static volatile boolean shiftDown;
    private static volatile boolean useDown;
    private static volatile boolean attackDown;
    private static volatile boolean controlDown;
    private static volatile boolean altDown;
    private static volatile boolean guiHidden;
    private static volatile int guiScaledWidth = 427;
    private static volatile int guiScaledHeight = 240;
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
        Minecraft.getInstance().level = value;
    }

    /** The server player this client plays as, null when not connected; set by the host. */
    @Nullable
    public static UUID connection() {
        return connection;
    }

    /** Connects the client to the server player of that UUID, or disconnects it with null. */
    public static void setConnection(@Nullable UUID player) {
        if (!Objects.equals(connection, player)) {
            connectionRevision++;
        }
        connection = player;
    }

    /** A number that changes whenever the client connects or disconnects. */
    public static long connectionRevision() {
        return connectionRevision;
    }

    /** The player the client plays as, null outside a world. */
    @Nullable
    public static LocalPlayer localPlayer() {
        return player;
    }

    /** Set by the host when the client's player is made or dropped. */
    public static void setLocalPlayer(@Nullable LocalPlayer value) {
        player = value;
    }

    /** What the crosshair is on, null when nothing was picked. */
    @Nullable
    public static HitResult hitResult() {
        return hitResult;
    }

    /** Set by the host or a test: the crosshair target. */
    public static void setHitResult(@Nullable HitResult value) {
        hitResult = value;
    }

    /** Whether the sneak key is held. */
    public static boolean shiftKeyDown() {
        return shiftDown;
    }

    /** Whether the use key (right button) is held. */
    public static boolean useKeyDown() {
        return useDown;
    }

    /** Whether the attack key (left button) is held. */
    public static boolean attackKeyDown() {
        return attackDown;
    }

    /** Whether a Control key is held. */
    public static boolean controlModifierDown() {
        return controlDown;
    }

    /** Whether an Alt key is held. */
    public static boolean altModifierDown() {
        return altDown;
    }

    /** Holds or releases the sneak key. */
    public static void setShiftKeyDown(boolean down) {
        shiftDown = down;
    }

    /** Holds or releases the use key. */
    public static void setUseKeyDown(boolean down) {
        useDown = down;
    }

    /** Holds or releases the attack key. */
    public static void setAttackKeyDown(boolean down) {
        attackDown = down;
    }

    /** Holds or releases Control. */
    public static void setControlModifierDown(boolean down) {
        controlDown = down;
    }

    /** Holds or releases Alt. */
    public static void setAltModifierDown(boolean down) {
        altDown = down;
    }

    /** Whether the HUD is hidden (F1). */
    public static boolean guiHidden() {
        return guiHidden;
    }

    /** Hides or shows the HUD. */
    public static void setGuiHidden(boolean hidden) {
        guiHidden = hidden;
    }

    /** The window width in GUI pixels; 427 unless set. */
    public static int guiScaledWidth() {
        return guiScaledWidth;
    }

    /** The window height in GUI pixels; 240 unless set. */
    public static int guiScaledHeight() {
        return guiScaledHeight;
    }

    /** Sets the window size in GUI pixels. */
    public static void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }

    /** The screen shown over the world, null in game. */
    @Nullable
    public static Object currentScreen() {
        return screen;
    }

    /** Set by the GUI stand-in or the host when a screen opens or closes (null). */
    public static void setCurrentScreen(@Nullable Object value) {
        screen = value;
    }

    /** Runs the task at once when called from the client's tick, else on the next client tick. */
    public static void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            TASKS.add(task);
        }
    }

    /** Advances the client by one tick: runs the queued tasks, then the end-of-tick listeners. */
    public static void tick() {
        thread = Thread.currentThread();
        try {
            for (Runnable task; (task = TASKS.poll()) != null; ) {
                task.run();
            }
            KineticClientEvents.fireTick(KineticClientEvents.TickPhase.END);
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
