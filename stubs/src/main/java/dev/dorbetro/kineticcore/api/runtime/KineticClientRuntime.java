// Stand-in for the platform's client runtime: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;

/** The client that runs in this process, if any. */
public final class KineticClientRuntime {
    private static volatile boolean running;
    private static volatile ClientLevel level;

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
}
