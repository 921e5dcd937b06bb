// Stand-in for the game's chunk generation steps: the members this project calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated. */
public enum ChunkStatus {
    /** The chunk knows which structures start in it. */
    STRUCTURE_STARTS,
    /** The chunk has its references and its structures and features placed. */
    FULL
}
