package dev.dorbetro.realmcontrol.structure.mega;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

import org.slf4j.Logger;

/**
 * A large structure built from 32-block tile templates laid out on a grid (see {@link MegaLayout}).
 * Each generation point places the tiles of one group of the building; the mega_spread placement
 * decides anchors and groups, and {@link #covers} answers whether a building reaches a given chunk.
 */
public final class MegaStructure extends Structure {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each size entry must lie in 1..4096; missing trailing entries default to 1 in the
     * constructor, so [3] means 3×1×1 and an empty list means 1×1×1.
     */
    public static final MapCodec<MegaStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    settingsCodec(i),
                    Identifier.CODEC.fieldOf("tiles").forGetter(structure -> structure.tiles),
                    Codec.intRange(1, MegaLayout.MAX_DIMENSION).listOf().fieldOf("size")
                            .forGetter(structure -> List.of(structure.layout.sizeX, structure.layout.sizeY, structure.layout.sizeZ)),
                    Codec.STRING.listOf().optionalFieldOf("absent", List.of()).forGetter(structure -> List.copyOf(structure.absent)),
                    Codec.STRING.optionalFieldOf("height", "surface").forGetter(structure -> structure.height),
                    Codec.INT.optionalFieldOf("offset", 0).forGetter(structure -> structure.offset),
                    Codec.INT.optionalFieldOf("embed", 0).forGetter(structure -> structure.embed),
                    Codec.STRING.optionalFieldOf("foundation", "fill_clear").forGetter(structure -> structure.foundation),
                    Codec.STRING.optionalFieldOf("foundation_block", "minecraft:stone").forGetter(structure -> structure.foundationBlock),
                    Codec.BOOL.optionalFieldOf("suppress_other_structures", true).forGetter(structure -> structure.suppressOthers))
            .apply(i, MegaStructure::new));

    /** Base id of the tile templates; each tile is {@code <tiles>/t_x_z} in the same namespace. */
    public final Identifier tiles;
    public final MegaLayout layout;
    /** Tiles, as {@code x_z}, that get no piece. */
    private final Set<String> absent;
    /** {@code absolute} uses {@link #offset} as the bottom; anything else samples the terrain surface. */
    private final String height;
    private final int offset;
    /** Blocks the building is sunk below its footprint's median surface height. */
    private final int embed;
    public final String foundation;
    public final String foundationBlock;
    public final boolean suppressOthers;

    /** Memoised building bottoms per generator and anchor. */
    private final Map<Key, Integer> bottoms = new ConcurrentHashMap<>();
    @Nullable
    private volatile StructureSet placementSet;
    @Nullable
    private volatile MegaPlacement placement;

    private MegaStructure(StructureSettings settings, Identifier tiles, List<Integer> size, List<String> absent,
                          String height, int offset, int embed, String foundation, String foundationBlock,
                          boolean suppressOthers) {
        super(settings);
        this.tiles = tiles;
        // Only the first three size entries are read; any further entries are ignored and are not
        // written back by the codec getter.
        this.layout = new MegaLayout(
                size.isEmpty() ? 1 : size.get(0),
                size.size() < 2 ? 1 : size.get(1),
                size.size() < 3 ? 1 : size.get(2));
        // Copied into a set so each tile lookup in addGroup is a hash lookup; duplicate names
        // collapse to one.
        this.absent = new HashSet<>(absent);
        this.height = height;
        this.offset = offset;
        this.embed = embed;
        this.foundation = foundation;
        this.foundationBlock = foundationBlock;
        this.suppressOthers = suppressOthers;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        MegaPlacement mega = placement(context.registryAccess());
        if (mega == null) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        // Null means this chunk is not a generation point for any group of any building, so no
        // stub is produced.
        MegaPlacement.Match match = mega.match(context.seed(), MegaLayout.chunkX(chunk), MegaLayout.chunkZ(chunk));
        if (match == null) {
            return Optional.empty();
        }
        ChunkPos anchor = match.anchor();
        Rotation rotation = match.rotation();
        // The bottom is computed once per building for all of its groups, so every group's pieces
        // share the same base height.
        int bottom = bottom(context.chunkGenerator(), context.heightAccessor(), context.randomState(), anchor, rotation);
        BlockPos corner = new BlockPos(anchor.getMinBlockX(), bottom, anchor.getMinBlockZ());
        // The stub position is the anchor corner at the building bottom, not the centre of this
        // group's tiles.
        return Optional.of(new GenerationStub(corner, builder -> addGroup(builder, anchor, rotation, bottom, match.groupX(), match.groupZ())));
    }

    /**
     * Adds one piece for every tile of the group that is not listed as absent. If the origin group
     * ends up with no piece at all, an empty marker piece is added at the anchor instead.
     */
    private void addGroup(StructurePiecesBuilder builder, ChunkPos anchor, Rotation rotation, int bottom,
                          int groupX, int groupZ) {
        boolean added = false;
        MegaLayout.Bounds tilesInGroup = layout.tilesInGroup(groupX, groupZ);
        for (int tz = tilesInGroup.minZ(); tz < tilesInGroup.endZ(); tz++) {
            for (int tx = tilesInGroup.minX(); tx < tilesInGroup.endX(); tx++) {
                if (absent.contains(tx + "_" + tz)) {
                    continue;
                }
                // Tile offsets are in blocks, so tile (2, 1) sits 64 blocks along x and 32 along z
                // from the anchor before rotation.
                BlockPos position = layout.world(anchor, bottom, rotation, tx * MegaLayout.TILE, 0, tz * MegaLayout.TILE);
                Identifier template = KineticResourceIds.of(tiles.getNamespace(), tiles.getPath() + "/t_" + tx + "_" + tz);
                builder.addPiece(new MegaTilePiece(template, position, rotation, layout.tileBox(anchor, bottom, rotation, tx, tz), foundation, foundationBlock));
                added = true;
            }
        }
        // Only the origin group gets the fallback marker, so a building whose tiles are all absent
        // still yields one start; other empty groups yield no pieces.
        if (!added && groupX == 0 && groupZ == 0) {
            BlockPos corner = new BlockPos(anchor.getMinBlockX(), bottom, anchor.getMinBlockZ());
            // The marker has no template and a "none" foundation, so it occupies a single block
            // and places nothing.
            builder.addPiece(new MegaTilePiece(null, corner, rotation, new BoundingBox(corner), "none", foundationBlock));
        }
    }

    /**
     * The base block y of the whole building. {@code absolute} returns {@link #offset}; otherwise
     * a rotated 5×5 grid of surface heights is sampled over the footprint and the median, minus
     * {@link #embed} plus {@link #offset}, is used. Results are memoised per generator and anchor.
     */
    public int bottom(ChunkGenerator generator, LevelHeightAccessor heightAccessor, RandomState randomState,
                      ChunkPos anchor, Rotation rotation) {
        if ("absolute".equals(height)) {
            return offset;
        }
        // Packs both anchor coordinates into one long: x in the high 32 bits, z masked to the low
        // 32 so a negative z cannot spill into x's bits.
        Key key = new Key(generator, ((long) MegaLayout.chunkX(anchor) << 32) ^ (MegaLayout.chunkZ(anchor) & 0xFFFFFFFFL));
        Integer known = bottoms.get(key);
        if (known != null) {
            return known;
        }
        int[] heights = new int[25];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                // Samples fall at 0, ¼, ½, ¾ and the full extent of each axis; with sizeX = 5 the
                // x offsets are 0, 1, 2, 3, 4.
                BlockPos sample = layout.world(anchor, 0, rotation, (layout.sizeX - 1) * i / 4, 0, (layout.sizeZ - 1) * j / 4);
                heights[i * 5 + j] = generator.getBaseHeight(sample.getX(), sample.getZ(), Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
            }
        }
        Arrays.sort(heights);
        // After sorting, index 12 of the 25 samples is the median, so a few tall or deep spots
        // cannot move the building.
        int bottom = heights[12] - embed + offset;
        // The whole memo is dropped once it holds more than 4096 entries, bounding memory at the
        // cost of recomputing later anchors.
        if (bottoms.size() > 4096) {
            bottoms.clear();
        }
        bottoms.put(key, bottom);
        return bottom;
    }

    /**
     * Whether any anchor within {@code margin} chunks of {@code chunk} has a footprint (inflated by
     * {@code margin}) that reaches it, is chosen by the placement, and has a biome at its anchor
     * and bottom height that this structure accepts.
     */
    public boolean covers(RegistryAccess access, ChunkGeneratorStructureState state, ChunkGenerator generator,
                          LevelHeightAccessor heightAccessor, ChunkPos chunk, int margin) {
        MegaPlacement mega = placement(access);
        if (mega == null) {
            return false;
        }
        long seed = state.getLevelSeed();
        int x = MegaLayout.chunkX(chunk);
        int z = MegaLayout.chunkZ(chunk);
        for (ChunkPos anchor : mega.anchorsNear(seed, x, z, margin)) {
            Rotation rotation = MegaLayout.rotation(seed, MegaLayout.chunkX(anchor), MegaLayout.chunkZ(anchor));
            // Footprint height is irrelevant here; only its x and z extent, widened by margin
            // blocks, is tested against the chunk.
            BoundingBox footprint = layout.footprint(anchor, 0, rotation).inflatedBy(margin);
            if (!footprint.intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), chunk.getMaxBlockZ())
                    || !mega.isStructureChunk(state, MegaLayout.chunkX(anchor), MegaLayout.chunkZ(anchor))) {
                continue;
            }
            int bottom = bottom(generator, heightAccessor, state.randomState(), anchor, rotation);
            // The biome is read at the anchor corner and the building bottom, matching where the
            // stub is placed in findGenerationPoint.
            Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(anchor.getMinBlockX()),
                    QuartPos.fromBlock(bottom),
                    QuartPos.fromBlock(anchor.getMinBlockZ()),
                    state.randomState().sampler());
            if (biomes().contains(biome)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the mega placement of the structure set containing this structure, caching the link
     * while that set keeps the same placement. If no such set exists, logs a warning and returns null.
     */
    @Nullable
    public MegaPlacement placement(RegistryAccess access) {
        StructureSet set = placementSet;
        // The cache stays valid only while the remembered set still returns the same placement
        // object; a reloaded registry forces a new search.
        if (set != null && set.placement() == placement) {
            return placement;
        }
        // The first set with a mega placement that lists this structure wins; later matching sets
        // are not considered.
        for (StructureSet candidate : access.lookupOrThrow(Registries.STRUCTURE_SET)) {
            if (candidate.placement() instanceof MegaPlacement mega) {
                for (StructureSet.StructureSelectionEntry entry : candidate.structures()) {
                    if (entry.structure().value() == this) {
                        placement = mega;
                        placementSet = candidate;
                        return mega;
                    }
                }
            }
        }
        LOGGER.warn("Mega structure with tiles {} is not in a structure set with a realmcontrol:mega_spread placement; it does not generate", tiles);
        placementSet = null;
        // Both fields are reset so the next call searches again and logs again.
        placement = null;
        return null;
    }

    @Override
    public StructureType<?> type() {
        return MegaTypes.STRUCTURE.get();
    }

    /** Memo key for {@link #bottoms}: the generator and the packed anchor chunk coordinates. */
    private record Key(ChunkGenerator generator, long anchor) {
    }
}
