/*
 * Places mega builds by linear random spread, counting a chunk as a placement chunk when it holds
 * the start of any group of a nearby potential anchor. match scans the spread regions within the
 * layout's largest group offset and takes each region's candidate anchor from the superclass. It
 * derives the build's rotation from the seed and that anchor, then maps the chunk's offset back to
 * an unrotated group. isStructureChunk then runs the superclass test on the anchor instead of the
 * group chunk. anchorsNear uses the same region scan but a reach that covers the whole build plus
 * a margin.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * A linear random-spread placement for mega builds. Every chunk that holds the start of one of the
 * build's groups counts as a placement chunk, resolved back to the anchor chunk of its build.
 */
public class MegaPlacement extends RandomSpreadStructurePlacement {

    /**
     * Spacing and separation are each accepted in 0 to 4096 and clamped later by the constructor.
     * Size is a list of edge lengths from 1 to MegaLayout.MAX_DIMENSION and is encoded back as
     * [sizeX, sizeZ], so a one-element list re-encodes with Z as 1.
     */
    public static final MapCodec<MegaPlacement> CODEC = RecordCodecBuilder.mapCodec(instance ->
            placementCodec(instance)
                    .and(instance.group(
                            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                            Codec.intRange(1, MegaLayout.MAX_DIMENSION).listOf().fieldOf("size")
                                    .forGetter(p -> List.of(p.layout.sizeX, p.layout.sizeZ))
                    )).apply(instance, MegaPlacement::new));

    private final MegaLayout layout;

    public MegaPlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod frequencyReductionMethod,
                         float frequency, int salt, Optional<StructurePlacement.ExclusionZone> exclusionZone,
                         int spacing, int separation, List<Integer> size) {
        // Spacing is raised to at least 1 and separation pinned to 0..spacing-1, which keeps
        // spacing minus separation positive for the superclass's random offset. For example,
        // spacing 0 with separation 5 becomes 1 and 0, and spacing 10 with separation 12 becomes
        // 10 and 9.
        super(locateOffset, frequencyReductionMethod, frequency, salt, exclusionZone,
                Math.max(1, spacing), Math.max(0, Math.min(separation, Math.max(1, spacing) - 1)),
                RandomSpreadType.LINEAR);
        // The first size entry is the X edge and the second the Z edge, each defaulting to 1 when
        // missing; entries past the second are ignored, and height stays 1.
        this.layout = new MegaLayout(size.isEmpty() ? 1 : size.get(0), 1, size.size() < 2 ? 1 : size.get(1));
    }

    /** A copy of this placement with different frequency, salt, spacing and separation. */
    public MegaPlacement with(float frequency, int salt, int spacing, int separation) {
        // Goes through the constructor, so the new spacing and separation are clamped the same
        // way.
        return new MegaPlacement(locateOffset(), frequencyReductionMethod(), frequency, salt,
                exclusionZone(), spacing, separation, List.of(layout.sizeX, layout.sizeZ));
    }

    /** Which group of which anchor starts in this chunk, or null when no build's group does. */
    @Nullable
    public Match match(long seed, int chunkX, int chunkZ) {
        int spacing = spacing();
        // Reach is the farthest any group start may sit from its anchor, in chunks, so only
        // anchors within that distance can own this chunk.
        int reach = layout.maxGroupOffset();
        int maxRegionX = Math.floorDiv(chunkX + reach, spacing);
        int maxRegionZ = Math.floorDiv(chunkZ + reach, spacing);
        // Covers every spread region whose cell overlaps chunk±reach on each axis; for spacing 32,
        // reach 16 and chunkX 40, that is regions 0 and 1.
        for (int regionX = Math.floorDiv(chunkX - reach, spacing); regionX <= maxRegionX; regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reach, spacing); regionZ <= maxRegionZ; regionZ++) {
                // Passing the region's first chunk yields that region's one candidate anchor;
                // frequency and exclusion are not checked here.
                ChunkPos anchor = getPotentialStructureChunk(seed, regionX * spacing, regionZ * spacing);
                int offsetX = chunkX - MegaLayout.chunkX(anchor);
                int offsetZ = chunkZ - MegaLayout.chunkZ(anchor);
                // The region range is coarser than reach, so candidates farther than reach are
                // dropped.
                if (Math.abs(offsetX) > reach || Math.abs(offsetZ) > reach) continue;
                // The rotation depends only on the seed and the anchor, so every chunk of one
                // build resolves to the same rotation.
                Rotation rotation = MegaLayout.rotation(seed, MegaLayout.chunkX(anchor), MegaLayout.chunkZ(anchor));
                // Only offsets that are multiples of 16 chunks can start a group: an offset of
                // (16, 0) may resolve to a group, while (8, 0) gives null.
                BlockPos group = layout.groupAtOffset(offsetX, offsetZ, rotation);
                // When builds overlap, the first match in scan order wins, lowest regionX first
                // and then lowest regionZ.
                if (group != null) return new Match(anchor, rotation, group.getX(), group.getZ());
            }
        }
        return null;
    }

    /** A chunk of a build, resolved against whichever anchor it belongs to. */
    public record Match(ChunkPos anchor, Rotation rotation, int groupX, int groupZ) {
    }

    /**
     * Every potential anchor chunk whose build, widened by {@code margin} blocks, may reach the given chunk.
     */
    public List<ChunkPos> anchorsNear(long seed, int chunkX, int chunkZ, int margin) {
        // Unlike match, this reach spans the whole build plus margin blocks, not just group
        // starts.
        int spacing = spacing();
        int reach = layout.anchorReach(margin);
        int maxRegionX = Math.floorDiv(chunkX + reach, spacing);
        int maxRegionZ = Math.floorDiv(chunkZ + reach, spacing);
        List<ChunkPos> anchors = new ArrayList<>();
        for (int regionX = Math.floorDiv(chunkX - reach, spacing); regionX <= maxRegionX; regionX++) {
            for (int regionZ = Math.floorDiv(chunkZ - reach, spacing); regionZ <= maxRegionZ; regionZ++) {
                ChunkPos anchor = getPotentialStructureChunk(seed, regionX * spacing, regionZ * spacing);
                // Each region contributes at most one anchor, so the list holds no duplicates.
                if (Math.abs(chunkX - MegaLayout.chunkX(anchor)) <= reach && Math.abs(chunkZ - MegaLayout.chunkZ(anchor)) <= reach) {
                    anchors.add(anchor);
                }
            }
        }
        // Empty when no candidate anchor is close enough.
        return anchors;
    }

    public MegaLayout layout() {
        return layout;
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        // Any chunk holding a group start of a nearby potential anchor counts, before frequency or
        // exclusion are applied.
        return match(state.getLevelSeed(), chunkX, chunkZ) != null;
    }

    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        Match match = match(state.getLevelSeed(), chunkX, chunkZ);
        // The superclass test runs on the anchor's coordinates, so every group chunk of a build
        // gets its anchor's frequency and exclusion result. That test calls isPlacementChunk on
        // the anchor, which passes through match again.
        return match != null && super.isStructureChunk(state, MegaLayout.chunkX(match.anchor()), MegaLayout.chunkZ(match.anchor()));
    }

    @Override
    public StructurePlacementType<?> type() {
        return MegaTypes.PLACEMENT.get();
    }
}
