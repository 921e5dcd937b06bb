package dev.dorbetro.realmcontrol.structure.client;

import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Builds a copy of a snapshot with its cutouts applied, for rendering; the
 * original snapshot is not changed.
 *
 * <p>Cut blocks are left out, or, when {@code red} is set, marked missing
 * under a placeholder name. Block entities and entities inside a cutout are
 * dropped.
 */
public final class CutoutSnapshots {
    /** The namespaced name used for the placeholder marker in a preview. */
    private static final String CUT = StructureEditorModule.MODID + ":cut_out";

    private CutoutSnapshots() {}

    public static KineticBlockSnapshot apply(KineticBlockSnapshot base, Cutouts cutouts, boolean red) {
        if (cutouts.isEmpty()) {
            return base;
        }
        int scale = base.scale();
        KineticBlockSnapshot.Builder builder = KineticBlockSnapshot.builder(base.sizeX(), base.sizeY(), base.sizeZ())
                .scale(scale);
        int half = scale / 2;
        for (int y = 0; y < base.sizeY(); y++) {
            for (int z = 0; z < base.sizeZ(); z++) {
                for (int x = 0; x < base.sizeX(); x++) {
                    int index = base.index(x, y, z);
                    // Palette index 0 is skipped, so such cells stay unset in the copy.
                    if (index == 0) {
                        continue;
                    }
                    // The test is on the middle of the cell.
                    if (cutouts.isCut(x * scale + half, y * scale + half, z * scale + half)) {
                        // Without red a cut cell is left unset; with red it gets the placeholder
                        // name.
                        if (red) builder.setMissing(x, y, z, CUT);
                        continue;
                    }
                    if (base.isMissing(index)) {
                        builder.setMissing(x, y, z, base.paletteName(index));
                        continue;
                    }
                    builder.set(x, y, z, base.paletteState(index));
                }
            }
        }
        for (Map.Entry<Integer, CompoundTag> entry : base.blockEntities().entrySet()) {
            int cell = entry.getKey();
            // The cell index is laid out x fastest, then z, then y. For sizeX 4 and sizeZ 5, cell
            // 27 gives x=3, z=1, y=1.
            int x = cell % base.sizeX();
            int z = (cell / base.sizeX()) % base.sizeZ();
            int y = cell / (base.sizeX() * base.sizeZ());
            // Block entities are tested at the middle of the cell, as blocks are, so one goes with
            // its block.
            if (!cutouts.isCut(x * scale + half, y * scale + half, z * scale + half)) {
                builder.blockEntity(x, y, z, entry.getValue());
            }
        }
        for (KineticBlockSnapshot.EntityEntry entity : base.entities()) {
            // Entity positions are floored and tested unscaled.
            if (!cutouts.isCut((int) Math.floor(entity.x()), (int) Math.floor(entity.y()), (int) Math.floor(entity.z()))) {
                builder.entity(entity.x(), entity.y(), entity.z(), entity.tag());
            }
        }
        // Keep the container count of the original snapshot.
        builder.containers(base.containerCount());
        return builder.build();
    }
}
