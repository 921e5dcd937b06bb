package dev.dorbetro.realmcontrol.structure.mega;

import dev.dorbetro.realmcontrol.worldgen.mixin.StructurePaletteInvoker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Splits a tile's single palette into a 3×3 grid of 16-block column buckets for one rotation, so
 * placing the tile into one aligned chunk only walks the blocks of the matching bucket.
 */
final class MegaTilePalettes {

    private final StructureTemplate.Palette original;
    /**
     * Holds the buckets for one rotation only; a different rotation rebuilds them.
     */
    private volatile Slices last;

    private record Slices(Rotation rotation, List<StructureTemplate.Palette> palettes) {
    }

    MegaTilePalettes(StructureTemplate.Palette original) {
        this.original = original;
    }

    /**
     * Returns settings that swap the full palette for the bucket covering the box, or plain
     * settings when the box is not a 16-aligned chunk or covers no columns of the tile.
     */
    StructurePlaceSettings settings(BlockPos origin, Rotation rotation, BoundingBox area, int width, int depth) {
        // Only a 16-aligned origin and a 16×16, 16-aligned box map onto a single bucket.
        if ((origin.getX() & 15) != 0 || (origin.getZ() & 15) != 0
                || (area.minX() & 15) != 0 || (area.minZ() & 15) != 0
                || area.getXSpan() != 16 || area.getZSpan() != 16) {
            return new StructurePlaceSettings();
        }
        MegaLayout.Bounds columns = MegaLayout.columnsInBox(origin, rotation, area, width, depth);
        if (columns.minX() >= columns.endX() || columns.minZ() >= columns.endZ()) {
            return new StructurePlaceSettings();
        }
        Slices slices = last;
        // Checked without the lock first; slice rechecks under the lock so concurrent callers
        // build a rotation once.
        if (slices == null || slices.rotation() != rotation) {
            slices = slice(rotation);
        }
        // The box's lowest covered column picks the bucket; a 16-aligned chunk always falls within
        // one cell.
        StructureTemplate.Palette chunk = slices.palettes().get(bucket(columns.minX(), columns.minZ(), rotation));
        return new StructurePlaceSettings() {
            @Override
            public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> ignored, @Nullable BlockPos pos) {
                // Substitute this chunk's bucket when the full palette is chosen.
                StructureTemplate.Palette requested = super.getRandomPalette(ignored, pos);
                // Only the full palette is swapped; any other palette passes through unchanged.
                return requested == original ? chunk : requested;
            }
        };
    }

    private synchronized Slices slice(Rotation rotation) {
        if (last != null && last.rotation() == rotation) {
            return last;
        }
        List<List<StructureTemplate.StructureBlockInfo>> buckets = new ArrayList<>(9);
        for (int bucket = 0; bucket < 9; bucket++) {
            buckets.add(new ArrayList<>());
        }
        for (StructureTemplate.StructureBlockInfo block : original.blocks()) {
            BlockPos position = block.pos();
            buckets.get(bucket(position.getX(), position.getZ(), rotation)).add(block);
        }
        List<StructureTemplate.Palette> palettes = new ArrayList<>(9);
        for (List<StructureTemplate.StructureBlockInfo> bucket : buckets) {
            palettes.add(StructurePaletteInvoker.realmcontrol$fromBlocks(bucket));
        }
        last = new Slices(rotation, palettes);
        return last;
    }

    /**
     * Index of a local column in the 3×3 grid of 16-block cells; on axes the rotation mirrors, the
     * column is shifted by 15 before dividing.
     */
    static int bucket(int localX, int localZ, Rotation rotation) {
        boolean mirroredX = rotation == Rotation.CLOCKWISE_180 || rotation == Rotation.COUNTERCLOCKWISE_90;
        boolean mirroredZ = rotation == Rotation.CLOCKWISE_180 || rotation == Rotation.CLOCKWISE_90;
        // Shifting by 15 aligns cells to the rotated chunk grid: with 180° rotation, local x 17
        // becomes 32 and lands in cell 2, not cell 1.
        int x = localX + (mirroredX ? 15 : 0);
        int z = localZ + (mirroredZ ? 15 : 0);
        // Local columns 0..47 map to cells 0..2 per axis, giving indices 0..8; larger values would
        // overrun the nine buckets.
        return (x >> 4) + 3 * (z >> 4);
    }
}
