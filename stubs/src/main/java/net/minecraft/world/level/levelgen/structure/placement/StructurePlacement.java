// Stand-in for the game's structure placement: the members this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Picks the chunks a structure set tries: the placement's own rule, then the frequency, then the
 * exclusion zone.
 */
public abstract class StructurePlacement {
    /** A placement: its {@code type} picks the registered {@link StructurePlacementType} that reads the rest. */
    public static final Codec<StructurePlacement> CODEC =
            BuiltInRegistries.STRUCTURE_PLACEMENT.byNameCodec().dispatch(StructurePlacement::type, StructurePlacementType::codec);

    private final Vec3i locateOffset;
    private final FrequencyReductionMethod frequencyReductionMethod;
    private final float frequency;
    private final int salt;
    private final Optional<ExclusionZone> exclusionZone;

    protected StructurePlacement(Vec3i locateOffset, FrequencyReductionMethod frequencyReductionMethod, float frequency,
                                 int salt, Optional<ExclusionZone> exclusionZone) {
        this.locateOffset = locateOffset;
        this.frequencyReductionMethod = frequencyReductionMethod;
        this.frequency = frequency;
        this.salt = salt;
        this.exclusionZone = exclusionZone;
    }

    /**
     * The fields every placement has: {@code locate_offset}, {@code frequency_reduction_method},
     * {@code frequency} (0..1, default 1), {@code salt} and {@code exclusion_zone}.
     */
    protected static <S extends StructurePlacement> Products.P5<RecordCodecBuilder.Mu<S>, Vec3i, FrequencyReductionMethod,
            Float, Integer, Optional<ExclusionZone>> placementCodec(RecordCodecBuilder.Instance<S> instance) {
        return instance.group(
                Vec3i.offsetCodec(16).optionalFieldOf("locate_offset", Vec3i.ZERO).forGetter(StructurePlacement::locateOffset),
                FrequencyReductionMethod.CODEC.optionalFieldOf("frequency_reduction_method", FrequencyReductionMethod.DEFAULT)
                        .forGetter(StructurePlacement::frequencyReductionMethod),
                Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency),
                Codec.intRange(0, Integer.MAX_VALUE).fieldOf("salt").forGetter(StructurePlacement::salt),
                ExclusionZone.CODEC.optionalFieldOf("exclusion_zone").forGetter(StructurePlacement::exclusionZone));
    }

    /** Whether the set tries its structures in the chunk. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ)
                && (frequency >= 1.0F || frequencyReductionMethod.shouldGenerate(state.getLevelSeed(), salt, chunkX, chunkZ, frequency))
                && (exclusionZone.isEmpty() || !exclusionZone.get().isPlacementForbidden(state, chunkX, chunkZ));
    }

    /** Whether the placement's own rule picks the chunk. */
    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);

    /** The registered type of this placement. */
    public abstract StructurePlacementType<?> type();

    protected Vec3i locateOffset() {
        return locateOffset;
    }

    protected FrequencyReductionMethod frequencyReductionMethod() {
        return frequencyReductionMethod;
    }

    protected float frequency() {
        return frequency;
    }

    protected int salt() {
        return salt;
    }

    protected Optional<ExclusionZone> exclusionZone() {
        return exclusionZone;
    }

    /** How a frequency below 1 thins the chunks out. */
    public enum FrequencyReductionMethod {
        /** A draw seeded by the world seed, the salt and the chunk. */
        DEFAULT;

        /** Written as {@code default}. */
        public static final Codec<FrequencyReductionMethod> CODEC = Codec.STRING.comapFlatMap(
                name -> "default".equals(name) ? DataResult.success(DEFAULT)
                        : DataResult.error(() -> "Unknown frequency reduction method: " + name),
                method -> "default");

        /**
         * Only DEFAULT exists in this stub, so legacy_type_1, legacy_type_2 and legacy_type_3 fail
         * to read here; the game accepts all four methods.
         */
        boolean shouldGenerate(long seed, int salt, int chunkX, int chunkZ, float frequency) {
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureWithSalt(seed, chunkX, chunkZ, salt);
            return random.nextFloat() < frequency;
        }
    }

    /**
     * Keeps a set out of chunks near where another set places.
     *
     * @param otherSet   the other structure set
     * @param chunkCount how many chunks around (1..16) the other set must not place in
     */
    public record ExclusionZone(Holder<StructureSet> otherSet, int chunkCount) {
        static final Codec<ExclusionZone> CODEC = RecordCodecBuilder.<ExclusionZone>mapCodec(i -> i.group(
                        RegistryFixedCodec.create(Registries.STRUCTURE_SET).fieldOf("other_set").forGetter(ExclusionZone::otherSet),
                        Codec.intRange(1, 16).fieldOf("chunk_count").forGetter(ExclusionZone::chunkCount))
                .apply(i, ExclusionZone::new)).codec();

        boolean isPlacementForbidden(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
            return state.hasStructureChunkInRange(otherSet, chunkX, chunkZ, chunkCount);
        }
    }
}
