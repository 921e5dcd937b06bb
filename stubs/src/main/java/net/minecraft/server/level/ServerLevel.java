// Stand-in for the game's server level: the members this project calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension of the server's world. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, server.registryAccess());
        this.server = server;
        this.chunkSource = new ServerChunkCache(generator);
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }

    /** The world seed. */
    public long getSeed() {
        return server.getWorldSeed();
    }

    /** The level's chunks and generator. */
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }
}
