// Stand-in for the game's jigsaw structure: its plainest form, the start pool's template placed at the start.
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * A structure grown from a start pool. The stand-in places the start pool's first template, unturned, at the
 * chunk's corner and follows no jigsaw connections.
 */
public final class JigsawStructure extends Structure {
    private static final Codec<Heightmap.Types> HEIGHTMAP = Codec.STRING.comapFlatMap(name -> {
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (type.name().equals(name)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown heightmap type: " + name);
    }, Heightmap.Types::name);

    /**
     * {@code minecraft:jigsaw}: the settings, {@code start_pool}, {@code start_height} as {@code {"absolute": y}}
     * and {@code project_start_to_heightmap}; the other fields are not read.
     */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    settingsCodec(i),
                    RegistryFixedCodec.create(Registries.TEMPLATE_POOL).fieldOf("start_pool").forGetter(s -> s.startPool),
                    Codec.INT.fieldOf("absolute").codec().fieldOf("start_height").forGetter(s -> s.startHeight),
                    HEIGHTMAP.optionalFieldOf("project_start_to_heightmap").forGetter(s -> s.projectStartToHeightmap))
            .apply(i, JigsawStructure::new));

    private final Holder<StructureTemplatePool> startPool;
    /**
     * Only the {"absolute": y} form of start_height reads here; the game's height provider also
     * takes above_bottom, below_top and ranged forms such as uniform.
     */
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int startHeight,
                           Optional<Heightmap.Types> projectStartToHeightmap) {
        super(settings);
        this.startPool = startPool;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
    }

    /**
     * The chunk's lowest corner at the start height, raised by the terrain height there when the start is
     * projected to a heightmap; none when the start pool's template is missing or empty.
     */
    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        Optional<Identifier> location = startPool.value().firstTemplate();
        Optional<StructureTemplate> template = location.flatMap(context.structureTemplateManager()::get);
        if (template.isEmpty()) {
            return Optional.empty();
        }
        Vec3i size = template.get().getSize();
        if (size.getX() <= 0 || size.getY() <= 0 || size.getZ() <= 0) {
            return Optional.empty();
        }
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMinBlockX();
        int z = chunk.getMinBlockZ();
        int y = startHeight + projectStartToHeightmap.map(type -> context.chunkGenerator()
                .getBaseHeight(x, z, type, context.heightAccessor(), context.randomState())).orElse(0);
        BlockPos start = new BlockPos(x, y, z);
        BoundingBox box = new BoundingBox(x, y, z, x + size.getX() - 1, y + size.getY() - 1, z + size.getZ() - 1);
        return Optional.of(new GenerationStub(start,
                builder -> builder.addPiece(new PoolElementStructurePiece(location.get(), start, box))));
    }

    @Override
    public StructureType<?> type() {
        return StructureType.JIGSAW;
    }
}
