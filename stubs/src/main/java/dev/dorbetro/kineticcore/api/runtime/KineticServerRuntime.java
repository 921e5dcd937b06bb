// Stand-in for the platform's server runtime: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** The server that runs in this process, if any. */
public final class KineticServerRuntime {
    private static volatile MinecraftServer current;

    private KineticServerRuntime() {
    }

    /** The running server, null when none runs. */
    @Nullable
    public static MinecraftServer currentServer() {
        return current;
    }

    /** Set by the host when a server starts and cleared when it stops. */
    public static void setCurrentServer(@Nullable MinecraftServer server) {
        current = server;
    }
}
