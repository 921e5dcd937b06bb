/*
 * Places one cached template at a fixed position and rotation, with optional terrain clearing
 * above it and a foundation fill beneath it. A piece is built either from explicit values or from
 * saved NBT, and addAdditionalSaveData writes the same keys that the tag constructor reads back.
 * postProcess looks the template up in MegaTemplates and works out which of its columns fall
 * inside the box being generated. With "fill_clear" it clears above before placing and fills below
 * after; with "fill" it only fills below. Only runs that actually place a template report their
 * elapsed time to MegaStats.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** One tile: places its template at {@link #position} with the given rotation. */
public final class MegaTilePiece extends StructurePiece {
	/** Cap on one column's downward fill. */
	private static final int MAX_FOUNDATION = 64;

	/** Null for a tile that places nothing. */
	@Nullable private final Identifier template;
	private final BlockPos position;
	private final Rotation rotation;
	/**
	 * Mode string checked by postProcess: "fill_clear" clears above and fills below, "fill" only
	 * fills below, and any other value places the template with no terrain work.
	 */
	private final String foundation;
	/**
	 * Block-state text parsed at fill time by BlockStates.parse; when parsing yields null the
	 * foundation is stone.
	 */
	private final String foundationBlock;

	public MegaTilePiece(@Nullable Identifier template, BlockPos position, Rotation rotation, BoundingBox box,
							String foundation, String foundationBlock) {
		// Generation depth is 0, and the given box is the piece's bounding box.
		super(MegaTypes.PIECE.get(), 0, box);
		this.template = template;
		this.position = position;
		this.rotation = rotation;
		this.foundation = foundation;
		this.foundationBlock = foundationBlock;
	}

	public MegaTilePiece(CompoundTag tag) {
		super(MegaTypes.PIECE.get(), tag);
		String id = tag.getStringOr("Template", "");
		// An empty "Template" string is what addAdditionalSaveData writes for a null template, so
		// a tile that places nothing stays empty after a reload.
		this.template = id.isEmpty() ? null : KineticResourceIds.tryParse(id);
		// Missing coordinate keys default to 0.
		this.position = new BlockPos(tag.getIntOr("TX", 0), tag.getIntOr("TY", 0), tag.getIntOr("TZ", 0));
		// The rotation is matched by enum name, the form addAdditionalSaveData writes; a missing
		// or unknown name leaves Rotation.NONE.
		Rotation turn = Rotation.NONE;
		String name = tag.getStringOr("Rot", "");
		for (Rotation candidate : Rotation.values()) {
			if (candidate.name().equals(name)) {
				turn = candidate;
			}
		}
		this.rotation = turn;
		// Missing keys become empty strings, and an empty foundation mode means no clearing or
		// filling.
		this.foundation = tag.getStringOr("Foundation", "");
		this.foundationBlock = tag.getStringOr("FoundationBlock", "");
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.putString("Template", this.template == null ? "" : this.template.toString());
		tag.putInt("TX", this.position.getX());
		tag.putInt("TY", this.position.getY());
		tag.putInt("TZ", this.position.getZ());
		tag.putString("Rot", this.rotation.name());
		tag.putString("Foundation", this.foundation);
		tag.putString("FoundationBlock", this.foundationBlock);
	}

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
							RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
		if (this.template == null) {
			return;
		}
		// Timing starts after the null-template check, so empty tiles never reach MegaStats.
		long started = System.nanoTime();
		MegaTemplates.Entry entry = MegaTemplates.get(level.getLevel().getStructureManager(), this.template);
		// A template the cache cannot supply skips the tile silently and records no timing.
		if (entry == null) {
			return;
		}
		boolean clear = "fill_clear".equals(this.foundation);
		// "fill_clear" implies filling as well, so fill is true in both modes.
		boolean fill = clear || "fill".equals(this.foundation);
		// Columns are computed only when a fill mode is set; otherwise they stay null and are
		// never read, because both terrain passes run only under fill.
		MegaLayout.Bounds columns = fill
			? MegaLayout.columnsInBox(this.position, this.rotation, box, entry.sizeX(), entry.sizeZ()) : null;
		if (clear) {
			clearAbove(level, columns, entry);
		}
		// When the entry has slices, they build the settings for this tile's box; otherwise plain
		// defaults are used. In both cases rotation, box and the other options are then set on
		// top.
		StructurePlaceSettings settings = entry.slices() == null
			? new StructurePlaceSettings()
			: entry.slices().settings(this.position, this.rotation, box, entry.sizeX(), entry.sizeZ());
		// The box limits placement to the area currently being generated, and the processor keeps
		// structure blocks out of the world.
		settings.setRotation(this.rotation).setBoundingBox(box).setKnownShape(true)
			.setIgnoreEntities(false).setFinalizeEntities(true)
			.addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
		// The same position is passed as placement point and pivot, so the rotation turns the
		// template about its own origin.
		entry.template().placeInWorld(level, this.position, this.position, settings, random, Block.UPDATE_CLIENTS);
		if (fill) {
			fillBelow(level, columns, entry);
		}
		MegaStats.record(System.nanoTime() - started);
	}

	/**
	 * Removes non-fluid blocks above the template's top in each column, up to
	 * the generation-time world surface.
	 */
	private void clearAbove(WorldGenLevel level, MegaLayout.Bounds columns, MegaTemplates.Entry entry) {
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int z = columns.minZ(); z < columns.endZ(); z++) {
			for (int x = columns.minX(); x < columns.endX(); x++) {
				// A negative top marks a column with nothing to clear above.
				int top = entry.top(x, z);
				if (top < 0) {
					continue;
				}
				// Template-local (x, z) is turned by the tile's rotation and then offset from
				// position to get the world column.
				BlockPos column = this.position.offset(MegaLayout.turn(new BlockPos(x, 0, z), this.rotation));
				int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, column.getX(), column.getZ());
				// Clears from one above the template's top up to, but not including, the surface.
				// Example: position y 64, top 5, surface 75 clears y 70 through 74.
				for (int y = this.position.getY() + top + 1; y < surface; y++) {
					cursor.set(column.getX(), y, column.getZ());
					BlockState state = level.getBlockState(cursor);
					// Air and any block holding a fluid are left untouched.
					if (!state.isAir() && state.getFluidState().isEmpty()) {
						level.setBlock(cursor, air, Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}

	/** Fills down under each column that stands on a block until solid ground or the depth cap. */
	private void fillBelow(WorldGenLevel level, MegaLayout.Bounds columns, MegaTemplates.Entry entry) {
		BlockState parsed = BlockStates.parse(this.foundationBlock);
		BlockState block = parsed == null ? Blocks.STONE.defaultBlockState() : parsed;
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int z = columns.minZ(); z < columns.endZ(); z++) {
			for (int x = columns.minX(); x < columns.endX(); x++) {
				// Only columns the template marks as standing on a block get a foundation.
				if (!entry.standsOnBlock(x, z)) {
					continue;
				}
				BlockPos column = this.position.offset(MegaLayout.turn(new BlockPos(x, 0, z), this.rotation));
				// Starts one block below the template's base and goes down at most MAX_FOUNDATION
				// blocks. Example: base y 64 over ground topped at y 60 fills y 63, 62 and 61,
				// then stops at 60.
				for (int depth = 1; depth <= MAX_FOUNDATION; depth++) {
					cursor.set(column.getX(), this.position.getY() - depth, column.getZ());
					// Going below the build limit ends this column.
					if (level.isOutsideBuildHeight(cursor)) {
						break;
					}
					BlockState state = level.getBlockState(cursor);
					// The first non-air, non-replaceable block without fluid counts as ground.
					// Air, replaceable blocks and fluid-bearing blocks are overwritten.
					if (!state.isAir() && !state.canBeReplaced() && state.getFluidState().isEmpty()) {
						break;
					}
					level.setBlock(cursor, block, Block.UPDATE_CLIENTS);
				}
			}
		}
	}
}
