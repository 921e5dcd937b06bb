// Stand-in for the game's server chunk cache: the members this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

/** The chunks of a server level and the generator that makes them. */
public class ServerChunkCache {
    private final ChunkGenerator generator;

    public ServerChunkCache(ChunkGenerator generator) {
        this.generator = generator;
    }

    /** The generator of the level. */
    public ChunkGenerator getGenerator() {
        return generator;
    }
}
