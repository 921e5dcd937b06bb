/*
 * Builds block snapshots for previewing a stored project, either the whole structure or a window
 * of at most 32 blocks per edge. The public read overloads split an id at '@', open the draft, and
 * pass control to readWindow when an origin follows or to the full read otherwise. Both readers
 * walk the tiles in z-then-x order, check the cancel flag and report progress once per tile, and
 * count unparsable block names by block id. The full read can shrink large projects by a scale
 * factor, using reduceTile for tiles whose blocks all parse. windowOrigin, windowId and position
 * build and parse the origin suffix that the window read uses.
 */
package dev.dorbetro.realmcontrol.structure.project;

import dev.dorbetro.kineticcore.api.world.structure.KineticBlockSnapshot;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Reads block snapshots from a tiled project. */
public final class ProjectPreview {
	public static final String PREFIX = "project:";
	/** The slot variant that marks a structure object as a placement. */
	public static final int PLACEMENT_VARIANT = -1;

	/** Whether the id and variant name a project placement. */
	public static boolean isPlacement(String id, int variant) {
		return variant == PLACEMENT_VARIANT && id.startsWith(PREFIX);
	}
	/** The longest edge of a window read. */
	private static final int WINDOW = 32;

	/** Picks a window origin around center, clamped to the project bounds. */
	public static BlockPos windowOrigin(StructureProject project, BlockPos center) {
		return new BlockPos(
			windowAxis(project.size[0], center.getX()),
			windowAxis(project.size[1], center.getY()),
			windowAxis(project.size[2], center.getZ()));
	}

	private static int windowAxis(int size, int center) {
		// Centers the window by subtracting half its edge, then clamps it so it fits. Size 100
		// with center 90 gives min(68, 74) = 68. When size is below 32, the upper bound is
		// negative and the max pins the origin to 0.
		return Math.max(0, Math.min(size - WINDOW, center - WINDOW / 2));
	}

	/** Names a window request as project:id@x,y,z. */
	public static String windowId(String id, BlockPos origin) {
		return PREFIX + id + "@" + origin.getX() + "," + origin.getY() + "," + origin.getZ();
	}

	public static @Nullable BlockPos position(String text, StructureProject project) {
		// The -1 limit keeps trailing empty parts, so "1,2,3," splits into four parts and is
		// rejected rather than accepted as three.
		var parts = text.split(",", -1);
		if (parts.length != 3) return null;
		try {
			int x = Integer.parseInt(parts[0]);
			int y = Integer.parseInt(parts[1]);
			int z = Integer.parseInt(parts[2]);
			// Rejects points outside the project box, so any origin returned lies inside the
			// project; a parse failure also gives null.
			if (x < 0 || y < 0 || z < 0 || x >= project.size[0] || y >= project.size[1]
				|| z >= project.size[2]) return null;
			return new BlockPos(x, y, z);
		} catch (NumberFormatException invalid) {
			return null;
		}
	}

	/**
	 * Holds the snapshot, the number of tiles the read covered, the source-space size of the area
	 * read rather than the scaled snapshot size, and missing-block counts keyed by block id in
	 * first-seen order.
	 */
	public record Result(KineticBlockSnapshot snapshot, int tiles, int sizeX, int sizeY, int sizeZ,
		Map<String, Long> missing) {}

	/** Reads a whole structure, or a window of it when the id carries an origin. */
	public static @Nullable Result read(String id, Consumer<Float> progress,
		BooleanSupplier cancelled) throws IOException {
		return read(id, progress, cancelled, false);
	}

	/** Generated reads apply cutouts and ignored blocks and leave the stored missing counts alone. */
	public static @Nullable Result read(String id, Consumer<Float> progress,
		BooleanSupplier cancelled, boolean generated) throws IOException {
		return read(id, progress, cancelled, generated, false);
	}

	/** Geometry-only reads skip block entities and entities. */
	public static @Nullable Result read(String id, Consumer<Float> progress,
		BooleanSupplier cancelled, boolean generated, boolean geometryOnly) throws IOException {
		// Everything before the first '@' names the project; the draft is closed when the read
		// returns, and a null draft gives a null result.
		int window = id.indexOf('@');
		String projectId = window < 0 ? id : id.substring(0, window);
		try (var draft = ProjectStore.openDraft(projectId)) {
			if (draft == null) return null;
			if (window >= 0) {
				var origin = position(id.substring(window + 1), draft.project());
				// Generated reads with an origin return null, as does a malformed or out-of-range
				// origin.
				return origin == null || generated ? null
					: readWindow(draft, origin, progress, cancelled);
			}
			return read(draft, progress, cancelled, generated, geometryOnly);
		}
	}

	static @Nullable Result readWindow(ProjectStore.Draft draft, BlockPos origin,
		Consumer<Float> progress, BooleanSupplier cancelled) throws IOException {
		var project = draft.project();
		int ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
		// Clips each edge at the project's far side, so origin 80 on an axis of size 100 gives an
		// edge of 20.
		int sx = Math.min(WINDOW, project.size[0] - ox);
		int sy = Math.min(WINDOW, project.size[1] - oy);
		int sz = Math.min(WINDOW, project.size[2] - oz);
		var builder = KineticBlockSnapshot.builder(sx, sy, sz);
		var cutouts = draft.cutouts();
		var missing = new LinkedHashMap<String, Long>();
		int tileSize = project.tileSize;
		// Only x and z tile ranges are needed because every tile spans the full height. With ox
		// 40, sx 32 and tileSize 16, x tiles run from 2 to 71 / 16 = 4.
		int firstX = ox / tileSize, firstZ = oz / tileSize;
		int lastX = (ox + sx - 1) / tileSize, lastZ = (oz + sz - 1) / tileSize;
		int tiles = (lastX - firstX + 1) * (lastZ - firstZ + 1), read = 0;
		for (int tz = firstZ; tz <= lastZ; tz++) for (int tx = firstX; tx <= lastX; tx++) {
			if (cancelled.getAsBoolean()) return null;
			// Progress counts every tile visited, empty ones included, so it reaches 1 on the last
			// tile.
			progress.accept(++read / (float) tiles);
			if (draft.isEmptyTile(tx, tz)) continue;
			var tile = draft.readTile(tx, tz);
			// A tile not marked empty that cannot be read is an error, not air.
			if (tile == null) throw new IOException("Missing structure tile " + tx + "," + tz);
			int baseX = tx * tileSize, baseZ = tz * tileSize;
			var states = new BlockState[tile.palette.size()];
			// Palette names are parsed on first use. The BitSet records which indices were tried,
			// because a failed parse leaves null in states, which would look the same as an
			// untried entry.
			var parsed = new BitSet(states.length);
			for (int y = oy; y < oy + sy; y++) {
				if (cancelled.getAsBoolean()) return null;
				for (int z = Math.max(oz, baseZ); z < Math.min(oz + sz, baseZ + tile.sizeZ); z++) {
					for (int x = Math.max(ox, baseX); x < Math.min(ox + sx, baseX + tile.sizeX); x++) {
						int cell = tile.cell(x - baseX, y, z - baseZ);
						int index = tile.cells[cell] & 0xffff;
						// Index 0 is skipped as no block. Here cutouts apply on every window read,
						// whatever the project's cutout save setting.
						if (index == 0 || cutouts.isCut(x, y, z)) continue;
						String name = tile.palette.get(index);
						if (!parsed.get(index)) {
							states[index] = BlockStates.parse(name);
							parsed.set(index);
						}
						// An unparsable name still gets a placeholder in the snapshot and is
						// counted under its block id.
						if (states[index] == null) {
							builder.setMissing(x - ox, y - oy, z - oz, name);
							missing.merge(BlockStates.blockId(name), 1L, Long::sum);
						} else {
							builder.set(x - ox, y - oy, z - oz, states[index]);
							CompoundTag blockEntity = tile.blockEntities.get(cell);
							if (blockEntity != null) builder.blockEntity(x - ox, y - oy, z - oz, blockEntity);
						}
					}
				}
			}
			for (var entity : tile.entities) {
				double x = baseX + entity.x(), y = entity.y(), z = baseZ + entity.z();
				// Entity x and z are relative to the tile while y is absolute. An entity is kept
				// only inside the window and where its floored block position is not cut.
				if (x < ox || x >= ox + sx || y < oy || y >= oy + sy || z < oz || z >= oz + sz
					|| cutouts.isCut((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z))) continue;
				builder.entity(x - ox, y - oy, z - oz, entity.tag());
			}
		}
		return new Result(builder.build(), tiles, sx, sy, sz, missing);
	}

	/**
	 * Cutouts apply only to generated reads of projects that save them, and ignored block ids only
	 * to generated reads.
	 */
	private static Result read(ProjectStore.Draft draft, Consumer<Float> progress,
		BooleanSupplier cancelled, boolean generated, boolean geometryOnly) throws IOException {
		var project = draft.project();
		var cutouts = generated && project.save.cutouts ? draft.cutouts() : new Cutouts();
		int sx = project.size[0], sy = project.size[1], sz = project.size[2];
		int scale = KineticBlockSnapshot.factorFor(sx, sy, sz, 4_194_304L);
		// Sizes round up, so a 1001-block edge at scale 4 gives 251 output blocks.
		var builder = KineticBlockSnapshot.builder((sx + scale - 1) / scale,
			(sy + scale - 1) / scale, (sz + scale - 1) / scale).scale(scale);
		var missing = new LinkedHashMap<String, Long>();
		Set<String> ignoredIds = generated ? new HashSet<>(project.ignoreBlocks) : Set.<String>of();
		int tiles = project.tilesX() * project.tilesZ(), read = 0;
		for (int tz = 0; tz < project.tilesZ(); tz++) for (int tx = 0; tx < project.tilesX(); tx++) {
			if (cancelled.getAsBoolean()) return null;
			progress.accept(++read / (float) tiles);
			if (draft.isEmptyTile(tx, tz)) continue;
			var tile = draft.readTile(tx, tz);
			if (tile == null) throw new IOException("Missing structure tile " + tx + "," + tz);
			int ox = tx * project.tileSize, oz = tz * project.tileSize;
			var cut = cutouts.tileMask(ox, oz, tile.sizeX, tile.sizeY, tile.sizeZ);
			var states = new BlockState[tile.palette.size()];
			// Stays null when nothing is ignored, so both passes skip the lookup.
			var ignored = ignoredIds.isEmpty() ? null : new boolean[states.length];
			boolean anyMissing = false;
			for (int i = 1; i < states.length; i++) {
				// Ignored entries stay unparsed. Their null state does not set anyMissing because
				// both passes skip ignored cells.
				if (ignored == null || !(ignored[i] = ignoredIds.contains(BlockStates.blockId(tile.palette.get(i))))) {
					states[i] = BlockStates.parse(tile.palette.get(i));
					anyMissing |= states[i] == null;
				}
			}
			// Tiles with unknown blocks take the full pass so their missing blocks get counted.
			if (scale > 1 && !anyMissing) {
				if (!reduceTile(tile, ox, oz, scale, cut, cancelled, ignored,
					(rx, ry, rz, index) -> builder.set(rx, ry, rz, states[index]))) return null;
			} else {
				// Each source cell maps to its output block by integer division. Above scale 1,
				// later cells in y, z, x order overwrite earlier ones in the same output block.
				var counts = new long[states.length];
				for (int py = 0; py < tile.sizeY; py++) {
					if (cancelled.getAsBoolean()) return null;
					for (int pz = 0; pz < tile.sizeZ; pz++) for (int px = 0; px < tile.sizeX; px++) {
						int index = tile.cells[tile.cell(px, py, pz)] & 0xffff;
						if (index == 0 || (ignored != null && ignored[index])
							|| cut.get((px + tile.sizeX * pz) * tile.sizeY + py)) continue;
						int bx = (ox + px) / scale;
						int by = py / scale;
						int bz = (oz + pz) / scale;
						if (states[index] == null) {
							builder.setMissing(bx, by, bz, tile.palette.get(index));
							counts[index]++;
						} else builder.set(bx, by, bz, states[index]);
					}
				}
				// Counts are merged once per tile by block id, so different states of one block
				// add together.
				for (int i = 1; i < counts.length; i++) if (counts[i] > 0)
					missing.merge(BlockStates.blockId(tile.palette.get(i)), counts[i], Long::sum);
			}
			// Block entities and entities are attached only at scale 1 and when more than geometry
			// is wanted.
			if (scale != 1 || geometryOnly) continue;
			tile.blockEntities.forEach((cell, data) -> {
				// Decodes the key as x + sizeX * (z + sizeZ * y). With both sizes 16, cell 300
				// gives x 12, z 2, y 1.
				int px = cell % tile.sizeX, pz = cell / tile.sizeX % tile.sizeZ,
					py = cell / (tile.sizeX * tile.sizeZ);
				builder.blockEntity(ox + px, py, oz + pz, data);
			});
			for (var entity : tile.entities) builder.entity(ox + entity.x(), entity.y(), oz + entity.z(),
				entity.tag());
		}
		builder.containers((int) Math.min(Integer.MAX_VALUE, project.containers));
		// A cancel after the last tile still returns null, before anything is stored.
		if (cancelled.getAsBoolean()) return null;
		// Stored missing counts are rewritten only by non-generated reads and only when they
		// differ from the stored ones.
		if (!generated && !missing.equals(project.missing))
			ProjectStore.updateIfCurrent(draft, current -> current.missing = missing);
		return new Result(builder.build(), tiles, sx, sy, sz, missing);
	}

	/** Emits the topmost material in every output block's source-space window. */
	static boolean reduceTile(Tile tile, int ox, int oz, int scale, BitSet cut,
		BooleanSupplier cancelled, SampleCell result) {
		// With no ignore mask, every nonzero, uncut index is a candidate.
		return reduceTile(tile, ox, oz, scale, cut, cancelled, null, result);
	}

	/** Emits the top unignored material in every output block's source-space window. */
	static boolean reduceTile(Tile tile, int ox, int oz, int scale, BitSet cut,
		BooleanSupplier cancelled, boolean[] ignored, SampleCell result) {
		int endX = ox + tile.sizeX, endZ = oz + tile.sizeZ;
		// Walks y in bands of scale height. The output columns bx and bz are global output
		// coordinates that overlap this tile.
		for (int minY = 0; minY < tile.sizeY; minY += scale) {
			if (cancelled.getAsBoolean()) return false;
			for (int bz = oz / scale; bz <= (endZ - 1) / scale; bz++) {
				// Clips each output block's source range to the tile in local coordinates. With ox
				// 48, scale 5 and sizeX 16, bx runs from 9 to 12; bx 9 covers local x 0 to 1 and
				// bx 12 covers 12 to 15.
				int minZ = Math.max(0, bz * scale - oz), maxZ = Math.min(tile.sizeZ, (bz + 1) * scale - oz);
				for (int bx = ox / scale; bx <= (endX - 1) / scale; bx++) {
					int minX = Math.max(0, bx * scale - ox), maxX = Math.min(tile.sizeX, (bx + 1) * scale - ox);
					// Searches the top layer first, then from the highest z and x, and stops at
					// the first match. If the range has no match nothing is written, so the
					// builder keeps whatever it already holds. Output blocks that straddle a tile
					// edge are visited by both tiles, and the later tile's match replaces the
					// earlier one.
					searchColumn: for (int y = Math.min(tile.sizeY, minY + scale) - 1; y >= minY; y--) {
						for (int z = maxZ - 1; z >= minZ; z--) for (int x = maxX - 1; x >= minX; x--) {
							int index = tile.cells[tile.cell(x, y, z)] & 0xffff;
							if (index != 0 && (ignored == null || !ignored[index])
								&& !cut.get((x + tile.sizeX * z) * tile.sizeY + y)) {
								result.set(bx, minY / scale, bz, index);
								break searchColumn;
							}
						}
					}
				}
			}
		}
		// The only false return comes from cancellation.
		return true;
	}

	@FunctionalInterface
	interface SampleCell {
		/**
		 * Receives output-space coordinates and the palette index of the chosen cell.
		 */
		void set(int x, int y, int z, int index);
	}

	private ProjectPreview() {}
}
