// Stand-in for the game's jigsaw piece: one pool element's template placed where the piece starts.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** A template placed unturned at a position, inside the piece's box; structure blocks are left out. */
public class PoolElementStructurePiece extends StructurePiece {
    private static final StructurePieceType TYPE = (StructurePieceType.ContextlessType) PoolElementStructurePiece::new;

    private final Identifier template;
    private final BlockPos position;

    public PoolElementStructurePiece(Identifier template, BlockPos position, BoundingBox box) {
        super(TYPE, 0, box);
        this.template = template;
        this.position = position;
    }

    /** Reads a saved piece: its template ({@code location}) and position ({@code PosX}, {@code PosY}, {@code PosZ}). */
    public PoolElementStructurePiece(CompoundTag tag) {
        super(TYPE, tag);
        this.template = Identifier.parse(tag.getStringOr("location", "empty"));
        this.position = new BlockPos(tag.getIntOr("PosX", 0), tag.getIntOr("PosY", 0), tag.getIntOr("PosZ", 0));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // This stub saves only the template id and position, while the game also saves the pool
        // element, rotation and ground level delta.
        tag.putString("location", template.toString());
        tag.putInt("PosX", position.getX());
        tag.putInt("PosY", position.getY());
        tag.putInt("PosZ", position.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // The pivot is ignored here, so the template always goes in unturned, while the game turns
        // the element by the piece's rotation about the pivot.
        level.getLevel().getStructureManager().get(template).ifPresent(found -> found.placeInWorld(level, position, position,
                new StructurePlaceSettings().setBoundingBox(box).addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK),
                random, Block.UPDATE_CLIENTS));
    }
}
