package dev.dorbetro.realmcontrol.structure.mega;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Reports whether any loaded chunk around a feature's origin references a mega structure that
 * suppresses others. Returns at the first such chunk.
 */
public final class MegaFeatureGuard {

    private MegaFeatureGuard() {}

    /**
     * @param radius the distance in blocks around {@code origin} whose chunks are checked
     */
    public static boolean blocked(WorldGenLevel level, BlockPos origin, int radius) {
        // The shift binds looser than the minus, so this is (x - radius) >> 4; an arithmetic shift
        // floors negatives, so -1 maps to chunk -1.
        int minChunkX = origin.getX() - radius >> 4;
        int maxChunkX = origin.getX() + radius >> 4;
        int minChunkZ = origin.getZ() - radius >> 4;
        int maxChunkZ = origin.getZ() + radius >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Unloaded chunks are skipped instead of loaded, so this only sees references
                // already written nearby.
                if (level.hasChunk(chunkX, chunkZ) && level.getChunk(chunkX, chunkZ).getAllReferences().keySet().stream()
                        .anyMatch(structure -> structure instanceof MegaStructure mega && mega.suppressOthers)) {
                    return true;
                }
            }
        }
        return false;
    }
}
