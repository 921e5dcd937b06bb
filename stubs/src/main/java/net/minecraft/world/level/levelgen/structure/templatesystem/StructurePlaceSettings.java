// Stand-in for the game's template placement settings: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * How a template is placed: its rotation, the box it may write into, its processors, whether its entities
 * are placed. The shape, finalising and liquid settings are kept for the game's behaviour the stand-in does
 * not model.
 */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    @Nullable
    private BoundingBox boundingBox;
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean knownShape;
    private boolean ignoreEntities;
    private boolean finalizeEntities;
    private LiquidSettings liquidSettings = LiquidSettings.APPLY_WATERLOGGING;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setBoundingBox(@Nullable BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    public StructurePlaceSettings setKnownShape(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setFinalizeEntities(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    public StructurePlaceSettings setLiquidSettings(LiquidSettings liquidSettings) {
        this.liquidSettings = liquidSettings;
        return this;
    }

    /** Whether the template's entities are left out. */
    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    /** Adds a processor run on every block before it is placed. */
    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }

    /** The box placement may write into, or null for anywhere. */
    @Nullable
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public List<StructureProcessor> getProcessors() {
        return processors;
    }

    /** The palette to place: one drawn by a random seeded from {@code pos} (the only one when there is one). */
    public StructureTemplate.Palette getRandomPalette(List<StructureTemplate.Palette> palettes, @Nullable BlockPos pos) {
        if (palettes.isEmpty()) {
            throw new IllegalStateException("No palettes");
        }
        // A null pos always draws with seed 0 here, so the pick repeats; the game seeds that draw
        // from the clock.
        return palettes.get(RandomSource.create(pos == null ? 0L : pos.asLong()).nextInt(palettes.size()));
    }
}
