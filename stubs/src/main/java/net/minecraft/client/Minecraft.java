// Stand-in for the game's client: the members this project calls.
package net.minecraft.client;

import dev.dorbetro.kineticcore.api.runtime.KineticServerRuntime;

import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;

/** The one client of this process, with its level, block models and block colors. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The level shown, null outside a world; set through {@code KineticClientRuntime.setLevel}. */
    @Nullable
    public volatile ClientLevel level;
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    @Nullable
    private volatile WorldHost host;

    private Minecraft() {
    }

    /** The client. */
    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The block models. */
    public ModelManager getModelManager() {
        return modelManager;
    }

    /** The block tint sources. */
    public BlockColors getBlockColors() {
        return blockColors;
    }

    /** How the client leaves a world and opens one: its own server, started by the host. */
    public interface WorldHost {
        /** Leaves the world and stops its server. */
        void leave();

        /** Starts a server on the world folder and joins it. */
        void open(Path world);
    }

    /** Set by the host that runs the client's own server. */
    public void setWorldHost(@Nullable WorldHost value) {
        host = value;
    }

    /** The server the client runs itself, null when it plays on none. */
    @Nullable
    public MinecraftServer getSingleplayerServer() {
        // Any current server counts once a host is set; the game gives only its own integrated
        // server.
        return host == null ? null : KineticServerRuntime.currentServer();
    }

    /** Leaves the world. */
    public void disconnectFromWorld() {
        if (host != null) {
            host.leave();
        }
    }

    /** Opens a world folder with the client's own server. */
    public void openWorld(Path world) {
        if (host != null) {
            host.open(world);
        }
    }
}
