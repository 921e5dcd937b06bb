// Stand-in for the game's chunk generator: the members this project calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Makes a level's terrain and structures. The terrain is flat: bedrock at the bottom, stone, three
 * layers of dirt and grass at y {@value #SURFACE}, air above.
 */
public class ChunkGenerator {
    /** The height of the grass layer. */
    public static final int SURFACE = 64;

    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    /** The biomes this generator places. */
    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The terrain of a column, from the level's lowest y up. */
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Every column here is the same, because x, z and randomState are ignored; the game's
        // generators work out terrain for each position.
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        for (int i = 0; i < column.length; i++) {
            int y = heightAccessor.getMinY() + i;
            column[i] = (i == 0 ? Blocks.BEDROCK : y < SURFACE - 3 ? Blocks.STONE : y < SURFACE ? Blocks.DIRT
                    : y == SURFACE ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState();
        }
        return new NoiseColumn(heightAccessor.getMinY(), column);
    }

    /** One above the highest terrain block of a column. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // The heightmap type is ignored, and only air counts as empty; in the game, the type
        // decides which blocks count toward the height.
        NoiseColumn column = getBaseColumn(x, z, heightAccessor, randomState);
        for (int y = heightAccessor.getMaxY(); y >= heightAccessor.getMinY(); y--) {
            if (!column.getBlock(y).isAir()) {
                return y + 1;
            }
        }
        return heightAccessor.getMinY();
    }

    /**
     * Finds the starts of a chunk: for each possible set whose placement picks the chunk, its structures
     * are tried in order and the first start made is kept.
     */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager templateManager, ResourceKey<Level> levelKey) {
        ChunkPos chunkPos = chunk.getPos();
        SectionPos section = SectionPos.bottomOf(chunk);
        for (Holder<StructureSet> set : structureState.possibleStructureSets()) {
            if (!set.value().placement().isStructureChunk(structureState, chunkPos.x(), chunkPos.z())) {
                continue;
            }
            // This stub tries the entries in listed order and ignores their weights. The game
            // picks among several structures of a set at random, by weight.
            for (StructureSet.StructureSelectionEntry entry : set.value().structures()) {
                if (tryGenerateStructure(entry, structureManager, registryAccess, structureState.randomState(),
                        templateManager, structureState.getLevelSeed(), chunk, chunkPos, section, levelKey)) {
                    break;
                }
            }
        }
    }

    private boolean tryGenerateStructure(StructureSet.StructureSelectionEntry selectionEntry, StructureManager structureManager,
                                         RegistryAccess registryAccess, RandomState randomState,
                                         StructureTemplateManager templateManager, long seed, ChunkAccess chunk,
                                         ChunkPos chunkPos, SectionPos spawnedAt, ResourceKey<Level> levelKey) {
        Structure structure = selectionEntry.structure().value();
        // This passes 0 as the reference count, where the game passes the references to the
        // structure already counted for this chunk.
        StructureStart start = structure.generate(selectionEntry.structure(), levelKey, registryAccess, this, biomeSource,
                randomState, templateManager, seed, chunkPos, 0, chunk, structure.biomes()::contains);
        if (!start.isValid()) {
            return false;
        }
        structureManager.setStartForStructure(spawnedAt, structure, start, chunk);
        return true;
    }

    /** Notes in the chunk every start within 8 chunks whose box reaches it. */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        SectionPos section = SectionPos.bottomOf(chunk);
        for (int x = pos.x() - 8; x <= pos.x() + 8; x++) {
            for (int z = pos.z() - 8; z <= pos.z() + 8; z++) {
                for (StructureStart start : level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS).getAllStarts().values()) {
                    if (start.isValid() && start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(),
                            pos.getMaxBlockX(), pos.getMaxBlockZ())) {
                        structureManager.addReferenceForStructure(section, start.getStructure(), ChunkPos.pack(x, z), chunk);
                    }
                }
            }
        }
    }

    /** Places the parts of every start that reaches the chunk inside the chunk; the stand-in has no features. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(),
                pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        RandomSource random = RandomSource.create(level.getSeed() ^ ChunkPos.pack(pos.x(), pos.z()));
        for (Map.Entry<Structure, LongSet> reference : chunk.getAllReferences().entrySet()) {
            for (long packed : reference.getValue()) {
                ChunkPos from = ChunkPos.unpack(packed);
                StructureStart start = level.getChunk(from.x(), from.z(), ChunkStatus.STRUCTURE_STARTS)
                        .getStartForStructure(reference.getKey());
                if (start != null) {
                    start.placeInChunk(level, structureManager, this, random, box, pos);
                }
            }
        }
    }
}
