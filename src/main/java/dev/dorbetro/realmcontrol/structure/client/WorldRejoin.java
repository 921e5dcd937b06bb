package dev.dorbetro.realmcontrol.structure.client;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Leaves the single-player world and opens it again, so its server restarts and loads the packs anew. */
public final class WorldRejoin {
    private WorldRejoin() {
    }

    /** Whether the client runs its own server and is in a world. */
    public static boolean available() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.getSingleplayerServer() != null && minecraft.level != null;
    }

    /** Leaves the world and opens the same world folder again. */
    public static void run() {
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = minecraft.getSingleplayerServer();
        // Does nothing without an integrated server or a world: the same test as available().
        if (server == null || minecraft.level == null) return;
        // The folder is taken while the world is still open. Opening that folder again restarts
        // its server, which reads the packs installed there afresh.
        Path world = server.getWorldPath(LevelResource.ROOT);
        minecraft.disconnectFromWorld();
        minecraft.openWorld(world);
    }
}
