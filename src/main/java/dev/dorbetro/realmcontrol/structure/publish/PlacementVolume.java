package dev.dorbetro.realmcontrol.structure.publish;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/** The box a project of a given size fills when its minimum corner is placed at a position. */
public record PlacementVolume(BlockPos min, BlockPos max, long cells) {
    /**
     * The box from min spanning size; null when a side is not positive or the far corner does not
     * fit in an int.
     */
    @Nullable
    public static PlacementVolume at(BlockPos min, int[] size) {
        if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0) return null;
        // Summed in long so a far corner past Integer.MAX_VALUE is caught instead of wrapping. For
        // example, min x 2147483640 with size 10 gives 2147483649, so the method returns null.
        long maxX = (long) min.getX() + size[0] - 1;
        long maxY = (long) min.getY() + size[1] - 1;
        long maxZ = (long) min.getZ() + size[2] - 1;
        if (maxX > Integer.MAX_VALUE || maxY > Integer.MAX_VALUE || maxZ > Integer.MAX_VALUE) return null;
        // cells is a long product: 2000×2000×2000 gives 8000000000, past the int range.
        return new PlacementVolume(min.immutable(), new BlockPos((int) maxX, (int) maxY, (int) maxZ),
                (long) size[0] * size[1] * size[2]);
    }
}
