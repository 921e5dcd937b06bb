// Stand-in for the game's structure: the members this project calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of building the world generates: where it may start in a chunk and which pieces it makes there. */
public abstract class Structure {
    /** A structure file: its {@code type} picks the registered {@link StructureType} that reads the rest. */
    public static final Codec<Structure> DIRECT_CODEC =
            BuiltInRegistries.STRUCTURE_TYPE.byNameCodec().dispatch(Structure::type, StructureType::codec);

    private final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    /** The settings fields every structure file has, for a structure type's codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(
            RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(Structure::settings);
    }

    private StructureSettings settings() {
        return settings;
    }

    /** The biomes the structure may start in. */
    public HolderSet<Biome> biomes() {
        return settings.biomes();
    }

    /** Where in the context's chunk the structure starts, with the pieces it adds there; empty for none. */
    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The registered type of this structure. */
    public abstract StructureType<?> type();

    /**
     * The start of this structure in the chunk: the generation point, if its biome passes {@code validBiome},
     * with its pieces; {@link StructureStart#INVALID_START} when there is none or it has no pieces.
     */
    public StructureStart generate(Holder<Structure> holder, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                                   ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState,
                                   StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                                   int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                structureTemplateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context).filter(point -> validBiome.test(biomeSource.getNoiseBiome(
                QuartPos.fromBlock(point.position().getX()), QuartPos.fromBlock(point.position().getY()),
                QuartPos.fromBlock(point.position().getZ()), randomState.sampler())));
        if (stub.isPresent()) {
            StructureStart start = new StructureStart(this, chunkPos, references, stub.get().getPiecesBuilder().build());
            if (start.isValid()) {
                return start;
            }
        }
        return StructureStart.INVALID_START;
    }

    /**
     * The fields every structure file has. Spawn overrides are not kept: the stand-in spawns no mobs.
     *
     * @param biomes            the biomes the structure may start in, a tag ({@code #ns:path}) or one id
     * @param step              the generation step name, such as {@code surface_structures}
     * @param terrainAdaptation the terrain adaptation name, {@code none} by default
     */
    public record StructureSettings(HolderSet<Biome> biomes, String step, String terrainAdaptation) {
        /**
         * Step and adaptation are free text here, so an unknown name loads; the game's codec
         * rejects it.
         */
        static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                        RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(StructureSettings::biomes),
                        Codec.STRING.fieldOf("step").forGetter(StructureSettings::step),
                        Codec.STRING.optionalFieldOf("terrain_adaptation", "none").forGetter(StructureSettings::terrainAdaptation))
                .apply(i, StructureSettings::new));
    }

    /** What a structure type reads to find its generation point. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
    }

    /**
     * A generation point and the pieces it adds.
     *
     * @param position  where the structure starts; its biome must be valid
     * @param generator adds the pieces
     */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        /** A builder holding the pieces the generator adds. */
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
