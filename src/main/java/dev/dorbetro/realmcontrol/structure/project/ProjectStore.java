/*
 * Keeps structure projects on disk: a project.json document per project folder plus scan data
 * (tiles, cut-outs, markers, an empty-tile bitmap and per-tile block edits), either in the folder
 * itself or in a generation folder under @scans. Every static map is guarded by the
 * ProjectStore.class monitor, which the synchronized static methods and Draft's synchronized
 * blocks share. Readers open a Draft snapshot, which counts as a reader of its scan until closed.
 * Saves and edits check the snapshot's revision and scan generation against disk before writing.
 * Replaced or deleted scans are retired, and their files are removed on a background thread once
 * no reader holds them.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.realmcontrol.structure.selection.Selection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.slf4j.Logger;

/** On-disk layout: structure_projects/<namespace>/<path>/project.json plus the scan data. */
public final class ProjectStore {
	/**
	 * The JSON writer pretty-prints and does not escape HTML characters, so block ids are written
	 * as they are.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final String SCANS = "@scans";
	private static final String BLOCK_EDITS = "@block-edits";

	/**
	 * Open Draft count per scan folder; a scan with a count here is still being read, so retiring
	 * it is deferred.
	 */
	private static final Map<Path, Integer> READERS = new HashMap<>();
	/**
	 * Revision per scan folder, present only while it has readers; changed() bumps it, which makes
	 * every open Draft of that scan stale.
	 */
	private static final Map<Path, Long> REVISIONS = new HashMap<>();
	/**
	 * Last value of the global counter nextProjectionChange recorded for each scan, folded into
	 * projectionStamp; the counter only grows.
	 */
	private static final Map<Path, Long> PROJECTION_CHANGES = new HashMap<>();
	private static long nextProjectionChange;
	/**
	 * Publication reservations: the Draft holding each project folder, set by beginInstall and
	 * cleared when that Draft closes.
	 */
	private static final Map<Path, Draft> INSTALLING = new HashMap<>();
	/**
	 * Scan folder -> files to remove once its last reader closes; for a generation scan both paths
	 * are equal, for the in-folder layout the value is its tiles folder.
	 */
	private static final Map<Path, Path> RETIRED = new HashMap<>();
	/**
	 * Block-edit files replaced while the scan had readers, deleted when the last reader closes.
	 */
	private static final Map<Path, List<Path>> RETIRED_EDITS = new HashMap<>();
	/**
	 * A single daemon thread, so deletions run one at a time in submission order and never keep
	 * the JVM alive.
	 */
	private static final ExecutorService CLEANER = Executors.newSingleThreadExecutor(runnable -> {
		var thread = new Thread(runnable, "RealmControl retired structure scans");
		thread.setDaemon(true);
		return thread;
	});

	private ProjectStore() {}

	public static Path root() {
		return KineticPlatform.gameDirectory().resolve("kineticcore").resolve("structure_projects");
	}

	/**
	 * The id must contain a colon: the part before it names the namespace folder and each
	 * '/'-separated part after it a nested folder, so "ns:a/b" maps to root/ns/a/b. Without a
	 * colon indexOf gives -1 and substring throws.
	 */
	public static Path folder(String id) {
		int colon = id.indexOf(':');
		Path folder = root().resolve(id.substring(0, colon));
		for (String part : id.substring(colon + 1).split("/")) {
			folder = folder.resolve(part);
		}
		return folder;
	}

	public static Path tile(Path tiles, int x, int z) {
		return tiles.resolve("t_" + x + "_" + z + ".bin");
	}

	public static boolean exists(String id) {
		return StructureProject.validId(id) && Files.isRegularFile(folder(id).resolve("project.json"));
	}

	public static List<StructureProject> list() {
		List<StructureProject> projects = new ArrayList<>();
		Path root = root();
		if (!Files.isDirectory(root)) return projects;
		try {
			// Depth is capped at 8 levels below the root.
			Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 8, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
					return directory.getFileName().toString().equals(SCANS) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					if (file.getFileName().toString().equals("project.json")) {
						StructureProject project = read(file);
						// Only projects whose stored id maps back to the folder they were found in
						// are listed, so a copied or moved project.json is ignored.
						if (project != null && StructureProject.validId(project.id)
								&& folder(project.id).equals(file.getParent())) {
							projects.add(project);
						}
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// On a walk failure the projects found so far are still sorted and returned.
			LOGGER.warn("Could not list structure projects in {}", root, e);
		}
		projects.sort(Comparator.comparing(project -> project.id));
		return projects;
	}

	@Nullable
	public static StructureProject load(String id) {
		return exists(id) ? read(folder(id).resolve("project.json")) : null;
	}

	@Nullable
	private static StructureProject read(Path file) {
		if (!Files.isRegularFile(file)) return null;
		try {
			JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			StructureProject project = StructureProject.fromJson(json);
			// The generation must be the canonical form of a UUID: parsing and printing it must
			// give the same string, which rejects any other spelling of the same UUID and any
			// path-like value.
			project.scanGeneration = StructureProject.stringOf(json, "scan_generation", "");
			if (!project.scanGeneration.isEmpty()
					&& !UUID.fromString(project.scanGeneration).toString().equals(project.scanGeneration)) {
				throw new IOException("Invalid scan generation");
			}
			if (json.has("edited_tiles")) {
				for (var entry : json.getAsJsonObject("edited_tiles").entrySet()) {
					// Each key is a tile index (z * tilesX + x) and must fall inside the grid; the
					// product is taken as long so a large grid cannot overflow int.
					int index = Integer.parseInt(entry.getKey());
					String revision = entry.getValue().getAsString();
					if (index < 0 || index >= (long) project.tilesX() * project.tilesZ()
							|| !UUID.fromString(revision).toString().equals(revision)) {
						throw new IOException("Invalid edited tile");
					}
					project.editedTiles.put(index, revision);
				}
			}
			return project;
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read structure project {}", file, e);
			return null;
		}
	}

	public static synchronized Cutouts cutouts(String id) {
		StructureProject project = load(id);
		return project == null ? new Cutouts() : cutouts(project);
	}

	static Cutouts cutouts(StructureProject project) {
		return readCutouts(scanFolder(folder(project.id), project));
	}

	private static Cutouts readCutouts(Path scan) {
		Path file = scan.resolve("cutouts.json");
		// A missing or unreadable file gives empty cut-outs rather than an error; readMarkers
		// below behaves the same way.
		if (!Files.isRegularFile(file)) return new Cutouts();
		try {
			return Cutouts.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read cut-outs {}", file, e);
			return new Cutouts();
		}
	}

	public static synchronized Markers markers(String id) {
		StructureProject project = load(id);
		return project == null ? new Markers() : markers(project);
	}

	static Markers markers(StructureProject project) {
		return readMarkers(scanFolder(folder(project.id), project));
	}

	private static Markers readMarkers(Path scan) {
		Path file = scan.resolve("markers.json");
		if (!Files.isRegularFile(file)) return new Markers();
		try {
			return Markers.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read markers {}", file, e);
			return new Markers();
		}
	}

	/**
	 * Markers go to the active scan folder, so a later activated scan starts from whatever
	 * prepareScan wrote, not from these.
	 */
	public static synchronized void saveMarkers(String id, Markers markers) throws IOException {
		StructureProject project = load(id);
		if (project == null) throw new IOException("No draft for " + id);
		Path folder = folder(id), scan = scanFolder(folder, project);
		requireEditable(folder);
		writeJson(scan.resolve("markers.json"), markers.toJson());
		changed(scan);
	}

	public static synchronized void save(StructureProject project) throws IOException {
		Path folder = folder(project.id);
		requireEditable(folder);
		Path document = folder.resolve("project.json");
		StructureProject current = read(document);
		// Optimistic check. With no readable document, saving is only allowed for a new in-folder
		// project whose document does not exist and whose in-folder scan is not waiting for
		// retirement; an existing but unreadable document blocks the save. Otherwise the caller's
		// copy must carry the same scan generation and block revision as the stored one, so a save
		// based on an older scan or made before a block edit is refused.
		boolean currentScan = current == null
				? project.scanGeneration.isEmpty() && !Files.exists(document) && !RETIRED.containsKey(folder)
				: project.scanGeneration.equals(current.scanGeneration)
						&& project.blockRevision == current.blockRevision;
		if (!currentScan) {
			throw new IOException("The scan of " + project.id + " has changed");
		}
		writeProject(folder, project);
		// Bumps the scan revision, so open Drafts of this scan stop matching and must be reopened.
		changed(scanFolder(folder, project));
	}

	public static synchronized void saveCutouts(String id, Cutouts cutouts) throws IOException {
		StructureProject project = load(id);
		if (project == null) throw new IOException("No draft for " + id);
		Path folder = folder(id), scan = scanFolder(folder, project);
		requireEditable(folder);
		writeJson(scan.resolve("cutouts.json"), cutouts.toJson());
		changed(scan);
	}

	@Nullable
	public static Tile readTile(String id, int x, int z) throws IOException {
		// A null draft is allowed in try-with-resources; the reader count is released on return.
		try (Draft draft = openDraft(id)) {
			if (draft == null) return null;
			// An empty tile is returned as a fresh Tile of the tile's full size rather than null.
			if (draft.isEmptyTile(x, z)) return new Tile(draft.tileWidth(x), draft.project.size[1], draft.tileDepth(z));
			return draft.readTile(x, z);
		}
	}

	/** Opens a consistent snapshot of the active scan. The caller must close it. */
	@Nullable
	public static Draft openDraft(String id) throws IOException {
		return StructureProject.validId(id) ? openDraft(folder(id)) : null;
	}

	@Nullable
	static synchronized Draft openDraft(Path folder) throws IOException {
		StructureProject project = read(folder.resolve("project.json"));
		if (project == null) return null;
		// Bounds are re-validated on every open, so a document with invalid origin or size is an
		// error rather than a null result.
		if (Selection.problem(Selection.fromOrigin(project.origin, project.size)) != null) {
			throw new IOException("Invalid bounds for draft " + project.id);
		}
		Path scan = scanFolder(folder, project);
		BitSet empty = new BitSet();
		if (!project.scanGeneration.isEmpty()) {
			Path index = scan.resolve("empty-tiles.bin");
			int tiles = project.tilesX() * project.tilesZ();
			// The bitmap holds one bit per tile, so it may be at most ceil(tiles / 8) bytes: 10
			// tiles allow 2 bytes. A missing file makes Files.size throw.
			if (Files.size(index) > (tiles + 7) / 8) {
				throw new IOException("Invalid tile index for " + project.id);
			}
			empty = BitSet.valueOf(Files.readAllBytes(index));
			// length() is one past the highest set bit, so a set bit beyond the last tile is
			// rejected; for 10 tiles the highest allowed bit is 9.
			if (empty.length() > tiles) {
				throw new IOException("Invalid tile index for " + project.id);
			}
		}
		// Counted before returning; every Draft must be closed or the scan is never cleaned up and
		// its revision stays tracked.
		READERS.merge(scan, 1, Integer::sum);
		return new Draft(folder, scan, project, empty, REVISIONS.computeIfAbsent(scan, unused -> 0L));
	}

	/** Its scan remains readable until close(). */
	public static final class Draft implements AutoCloseable {
		private final Path folder;
		private final Path scan;
		private final StructureProject project;
		private final BitSet empty;
		private final long revision;
		private boolean closed;

		private Draft(Path folder, Path scan, StructureProject project, BitSet empty, long revision) {
			this.revision = revision;
			this.folder = folder;
			this.scan = scan;
			this.project = project;
			this.empty = empty;
		}

		public StructureProject project() {
			return project;
		}

		/**
		 * True only while this snapshot is open, no change was recorded on its scan since it
		 * opened, and the stamp still equals one computed from its project copy.
		 */
		public boolean matchesProjection(String stamp) {
			synchronized (ProjectStore.class) {
				return !closed
						&& Long.valueOf(revision).equals(REVISIONS.get(scan))
						&& stamp.equals(ProjectStore.projectionStamp(project));
			}
		}

		public Cutouts cutouts() {
			return ProjectStore.readCutouts(scan);
		}

		public Markers markers() {
			return ProjectStore.readMarkers(scan);
		}

		/**
		 * Out-of-grid coordinates are simply not empty; tiles of the in-folder layout are never
		 * marked empty since that layout has no bitmap.
		 */
		public boolean isEmptyTile(int x, int z) {
			return containsTile(x, z) && empty.get(z * project.tilesX() + x);
		}

		@Nullable
		public Tile readTile(int x, int z) throws IOException {
			if (!containsTile(x, z) || isEmptyTile(x, z)) return null;
			// A block edit replaces the scanned tile file with the edit file named in the
			// snapshot's project copy.
			var edited = project.editedTiles.get(z * project.tilesX() + x);
			Path file = edited == null ? tile(scan.resolve("tiles"), x, z) : editedTile(scan, edited);
			if (!Files.isRegularFile(file)) {
				return null;
			}
			Tile loaded = Tile.read(file);
			// Edge tiles may be narrower: with size 70 and tileSize 32 the widths of tiles 0, 1
			// and 2 are 32, 32 and 6.
			if (loaded.sizeX != tileWidth(x) || loaded.sizeY != project.size[1]
					|| loaded.sizeZ != tileDepth(z)) {
				throw new IOException("Tile bounds do not match draft: " + file);
			}
			return loaded;
		}

		private boolean containsTile(int x, int z) {
			return x >= 0 && x < project.tilesX() && z >= 0 && z < project.tilesZ();
		}

		private int tileWidth(int x) {
			return Math.min(project.tileSize, project.size[0] - x * project.tileSize);
		}

		private int tileDepth(int z) {
			return Math.min(project.tileSize, project.size[2] - z * project.tileSize);
		}

		@Override
		public void close() {
			synchronized (ProjectStore.class) {
				if (closed) return;
				closed = true;
				// Releases the publication reservation only if this Draft holds it.
				INSTALLING.remove(folder, this);
				int readers = READERS.get(scan) - 1;
				if (readers == 0) {
					READERS.remove(scan);
					REVISIONS.remove(scan);
					List<Path> obsolete = RETIRED_EDITS.remove(scan);
					if (obsolete != null) obsolete.forEach(ProjectStore::removeInBackground);
					Path retired = RETIRED.remove(scan);
					if (retired != null) removeRetired(scan, retired);
				} else {
					READERS.put(scan, readers);
				}
			}
		}
	}

	public enum BlockEditStatus { SAVED, SAME, OUTSIDE, PROTECTED, CONFLICT, PALETTE_FULL }

	public static BlockEditStatus replaceBlock(Draft draft, BlockPos pos, String expected, String replacement)
			throws IOException {
		EditableCell edit = editableCell(draft, pos);
		if (edit == null) return BlockEditStatus.OUTSIDE;
		Tile tile = edit.tile(); int cell = edit.cell();
		// Cells store unsigned 16-bit palette indexes. Index 0 is treated as air: an air cell
		// cannot be replaced and reports CONFLICT.
		int oldIndex = tile.cells[cell] & 0xFFFF;
		// Checks run in this order, so a stale expected value wins over a block entity, and a
		// block entity wins over a no-op.
		if (oldIndex == 0 || !tile.palette.get(oldIndex).equals(expected)) return BlockEditStatus.CONFLICT;
		if (tile.blockEntities.containsKey(cell)) return BlockEditStatus.PROTECTED;
		if (expected.equals(replacement)) return BlockEditStatus.SAME;
		int newIndex = tile.index(replacement);
		// tile.index gives 0 for a non-air state when the palette has no room, and also for air
		// itself; only the former is refused.
		if (newIndex == 0 && !BlockStates.AIR.equals(replacement)) return BlockEditStatus.PALETTE_FULL;
		tile.cells[cell] = (short) newIndex;
		// Writing air (index 0) counts as removing one block.
		return commitEdit(draft, edit, newIndex == 0);
	}

	public static BlockEditStatus replaceInventory(Draft draft, BlockPos pos, CompoundTag expected,
			CompoundTag replacement) throws IOException {
		EditableCell edit = editableCell(draft, pos); if (edit == null) return BlockEditStatus.OUTSIDE;
		var marker = draft.markers().container(pos.getX(), pos.getY(), pos.getZ());
		var original = edit.tile().blockEntities.get(edit.cell());
		var fixed = InventoryEdits.fixedItems(original);
		// Inventories are only editable in a container marked "keep", whose fixed items can be
		// derived and whose replacement passes both checks; any failure reports PROTECTED.
		if (marker == null || !"keep".equals(marker.mode) || fixed == null
				|| !InventoryEdits.valid(replacement) || !InventoryEdits.fits(replacement, original)) {
			return BlockEditStatus.PROTECTED;
		}
		if (!fixed.equals(expected)) return BlockEditStatus.CONFLICT;
		if (fixed.equals(replacement)) return BlockEditStatus.SAME;
		// The replacement's items are copied into the tile, and both loot seed spellings are
		// dropped.
		original.put("Items", replacement.get("Items").copy());
		original.remove("LootTableSeed"); original.remove("loot_table_seed");
		return commitEdit(draft, edit, false);
	}

	private record EditableCell(int tileIndex, Tile tile, int cell) {}

	@Nullable
	private static EditableCell editableCell(Draft draft, BlockPos pos) throws IOException {
		StructureProject project = draft.project; int x = pos.getX(), y = pos.getY(), z = pos.getZ(), tileSize = project.tileSize;
		// Positions are relative to the project's origin; anything outside the size, cut out, in a
		// missing tile or in an empty tile cannot be edited.
		if (x < 0 || y < 0 || z < 0 || x >= project.size[0] || y >= project.size[1] || z >= project.size[2] || draft.cutouts().isCut(x, y, z)) return null;
		int tx = x / tileSize, tz = z / tileSize; Tile tile = draft.readTile(tx, tz); if (tile == null) return null;
		// The tile is read fresh from disk, so changing its cells does not touch the Draft's
		// snapshot until commitEdit installs it.
		return new EditableCell(tz * project.tilesX() + tx, tile, tile.cell(x % tileSize, y, z % tileSize));
	}

	private static BlockEditStatus commitEdit(Draft draft, EditableCell edit, boolean removed) throws IOException {
		// Each edit is written to a new UUID-named file, so an installed edit file is never
		// overwritten.
		String id = UUID.randomUUID().toString(); Path file = editedTile(draft.scan, id); boolean installed = false;
		try { edit.tile().write(file); installed = installBlockEdit(draft, edit.tileIndex(), id, removed); return installed ? BlockEditStatus.SAVED : BlockEditStatus.CONFLICT; }
		finally { if (!installed) removeInBackground(file); removeInBackground(file.resolveSibling(file.getFileName() + ".tmp")); }
	}

	private static Path editedTile(Path scan, String id) { return scan.resolve(BLOCK_EDITS).resolve(id + ".bin"); }

	private static synchronized boolean installBlockEdit(Draft draft, int index, String id, boolean removed) throws IOException {
		// Refused when the snapshot is stale or publication is reserved. A successful install
		// bumps the revision, so the same Draft then fails this check: each Draft installs at most
		// one edit and must be reopened for the next.
		if (!isCurrent(draft) || INSTALLING.containsKey(draft.folder)) return false;
		// Works on the stored document, not the Draft's copy, so concurrent document changes made
		// since opening are kept.
		StructureProject project = read(draft.folder.resolve("project.json")); if (project == null) return false;
		String old = project.editedTiles.put(index, id); project.blockRevision++; if (removed) project.blocks = Math.max(0, project.blocks - 1);
		project.missing.clear(); if ("published".equals(project.status)) project.status = "modified";
		// The replaced edit file may still be read by open Drafts, so it is only queued for
		// deletion when the scan's last reader closes.
		writeProject(draft.folder, project); changed(draft.scan); if (old != null) RETIRED_EDITS.computeIfAbsent(draft.scan, unused -> new ArrayList<>()).add(editedTile(draft.scan, old));
		return true;
	}

	/** Reserves the draft's folder for publication; edits are refused until the draft is closed. */
	public static synchronized boolean beginInstall(Draft draft) {
		if (!isCurrent(draft) || INSTALLING.containsKey(draft.folder)) return false;
		INSTALLING.put(draft.folder, draft);
		return true;
	}

	/**
	 * Same freshness test as updateIfCurrent: open, revision unchanged since opening, and the
	 * stored document still names the same scan generation.
	 */
	private static boolean isCurrent(Draft draft) {
		if (draft.closed || !Long.valueOf(draft.revision).equals(REVISIONS.get(draft.scan))) return false;
		StructureProject project = read(draft.folder.resolve("project.json"));
		return project != null && project.scanGeneration.equals(draft.project.scanGeneration);
	}

	private static void requireEditable(Path folder) throws IOException {
		if (INSTALLING.containsKey(folder)) throw new IOException("Structure publication is finishing");
	}

	private static void changed(Path scan) {
		// Revisions are only tracked while a scan has readers, so with none open only the
		// projection counter advances.
		REVISIONS.computeIfPresent(scan, (ignored, revision) -> revision + 1);
		PROJECTION_CHANGES.put(scan, ++nextProjectionChange);
	}

	/** Changes whenever the scan, its block edits or its overlays change. */
	public static synchronized String projectionStamp(StructureProject project) {
		Path scan = scanFolder(folder(project.id), project);
		// Any save, edit or overlay change gives a new stamp, for example
		// "<generation>/<scannedAt>/3/17" becomes ".../4/18" after a block edit.
		return project.scanGeneration + '/' + project.scannedAt + '/' + project.blockRevision + '/'
				+ PROJECTION_CHANGES.getOrDefault(scan, 0L);
	}

	@FunctionalInterface
	public interface DraftUpdate { void apply(StructureProject project) throws IOException; }

	/** Applies the update only while the draft still matches the active scan. */
	public static synchronized boolean updateIfCurrent(Draft draft, DraftUpdate update) throws IOException {
		// Writes without calling changed(), so open Drafts of the scan stay current and the
		// projection stamp only moves if the update alters its fields.
		if (draft.closed || !Long.valueOf(draft.revision).equals(REVISIONS.get(draft.scan))) return false;
		StructureProject project = read(draft.folder.resolve("project.json"));
		if (project == null || !project.scanGeneration.equals(draft.project.scanGeneration)) return false;
		update.apply(project); writeProject(draft.folder, project);
		return true;
	}

	static Path newScan(String id) {
		return folder(id).resolve(SCANS).resolve(UUID.randomUUID().toString());
	}

	private static Path scanFolder(Path folder, StructureProject project) {
		// An empty generation means the in-folder layout, where the project folder itself is the
		// scan.
		return project.scanGeneration.isEmpty() ? folder : folder.resolve(SCANS).resolve(project.scanGeneration);
	}

	/**
	 * Fills a new scan folder before it is activated, so a Draft opened on it always finds the
	 * empty-tile bitmap.
	 */
	static void prepareScan(Path scan, Cutouts cutouts, Markers markers, BitSet empty) throws IOException {
		writeJson(scan.resolve("cutouts.json"), cutouts.toJson());
		writeJson(scan.resolve("markers.json"), markers.toJson());
		Files.write(scan.resolve("empty-tiles.bin"), empty.toByteArray());
	}

	static synchronized boolean activateNewScan(Path scan, StructureProject project) throws IOException {
		// The scan path is folder/@scans/<uuid>, so two parents up is the project folder and the
		// folder name is the generation.
		Path folder = scan.getParent().getParent(), document = folder.resolve("project.json");
		// Only for a project with no document yet; a link at that path also counts as existing.
		if (Files.exists(document, LinkOption.NOFOLLOW_LINKS) || INSTALLING.containsKey(folder)) return false;
		project.scanGeneration = scan.getFileName().toString();
		writeProject(scan, project);
		// The document is written inside the scan and then moved atomically, so the project
		// appears complete or not at all, and only after its scan data exists.
		Files.move(scan.resolve("project.json"), document, StandardCopyOption.ATOMIC_MOVE);
		return true;
	}

	static synchronized boolean activateScan(Path scan, StructureProject project) throws IOException {
		Path folder = scan.getParent().getParent();
		if (INSTALLING.containsKey(folder)) return false;
		StructureProject old = read(folder.resolve("project.json"));
		// A missing document is only acceptable when replacing an in-folder scan; a
		// generation-based project without one was deleted meanwhile.
		if (old == null && !project.scanGeneration.isEmpty()) {
			throw new IOException("The draft " + project.id + " was deleted");
		}
		if (old != null) {
			if (!project.scanGeneration.equals(old.scanGeneration)) throw new IOException("The scan of " + project.id + " has changed");
			project.publishedAt = old.publishedAt;
			project.publishedRoot = old.publishedRoot;
			// Publication data carries over, and any status other than "draft" becomes "modified".
			if (!"draft".equals(old.status)) project.status = "modified";
		}
		project.scanGeneration = scan.getFileName().toString();
		// Edits and their revision belong to the old scan and are reset for the new one.
		project.editedTiles.clear(); project.blockRevision = 0;
		writeProject(folder, project);
		if (old != null) {
			Path obsolete = scanFolder(folder, old);
			// Retired only after the new document is written, so a reader never finds a document
			// pointing at removed files. For the in-folder layout only its tiles folder is named,
			// since the project folder itself stays.
			retire(obsolete, old.scanGeneration.isEmpty() ? obsolete.resolve("tiles") : obsolete);
		}
		return true;
	}

	private static void writeProject(Path folder, StructureProject project) throws IOException {
		JsonObject json = project.toJson();
		// Mirrors read(): generation and edited tiles are added to the project's own JSON and only
		// when present.
		if (!project.scanGeneration.isEmpty()) json.addProperty("scan_generation", project.scanGeneration);
		if (!project.editedTiles.isEmpty()) {
			JsonObject tiles = new JsonObject();
			project.editedTiles.forEach((index, file) -> tiles.addProperty(index.toString(), file));
			json.add("edited_tiles", tiles);
		}
		writeJson(folder.resolve("project.json"), json);
	}

	private static void retire(Path scan, Path files) {
		PROJECTION_CHANGES.remove(scan);
		// Deletion is deferred to the last Draft's close while the scan still has readers.
		if (READERS.containsKey(scan)) RETIRED.put(scan, files);
		else removeRetired(scan, files);
	}

	private static void removeRetired(Path scan, Path files) {
		// A generation scan is removed whole. Otherwise it is the in-folder layout: tiles and
		// block edits are moved aside and its overlay files deleted, while project.json and the
		// folder stay.
		if (scan.equals(files)) { removeInBackground(files); return; }
		try {
			detachLegacy(scan, files); detachLegacy(scan, scan.resolve(BLOCK_EDITS));
			Files.deleteIfExists(scan.resolve("markers.json"));
			Files.deleteIfExists(scan.resolve("cutouts.json"));
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not retire legacy structure tiles {}", files, e);
		}
	}

	/** Moves the files aside, then deletes them in the background. */
	private static void detachLegacy(Path scan, Path files) throws IOException {
		if (!Files.exists(files)) return;
		// The files are moved into a fresh folder under @scans, which list() skips, so the live
		// path is free at once and a later scan written there cannot be hit by the background
		// delete.
		Path target = scan.resolve(SCANS).resolve(UUID.randomUUID().toString());
		Files.createDirectories(target.getParent());
		Files.move(files, target, StandardCopyOption.ATOMIC_MOVE);
		removeInBackground(target);
	}

	static void removeInBackground(Path files) {
		CLEANER.execute(() -> {
			try {
				deleteTree(files);
			} catch (IOException | RuntimeException e) {
				LOGGER.warn("Could not clean structure scan {}", files, e);
			}
		});
	}

	/**
	 * Refused during publication. The document goes first, so the project vanishes from exists()
	 * and list() before its files are retired.
	 */
	public static synchronized void delete(String id) throws IOException {
		if (!StructureProject.validId(id)) return;
		Path folder = folder(id); requireEditable(folder);
		StructureProject project = load(id);
		Files.deleteIfExists(folder.resolve("project.json"));
		if (project != null && !project.scanGeneration.isEmpty()) {
			Path scan = scanFolder(folder, project);
			retire(scan, scan);
		}
		// In-folder scan data is retired on every delete; detachLegacy skips what does not exist.
		retire(folder, folder.resolve("tiles"));
	}

	public static void deleteTree(Path folder) throws IOException {
		if (!Files.exists(folder)) return;
		// Files are deleted before their directory; paths that vanish during the walk are skipped,
		// and any other error stops the walk.
		Files.walkFileTree(folder, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException error) throws IOException {
				if (error instanceof NoSuchFileException) return FileVisitResult.CONTINUE;
				throw error;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path directory, @Nullable IOException error) throws IOException {
				if (error != null && !(error instanceof NoSuchFileException)) throw error;
				Files.deleteIfExists(directory);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	static void writeJson(Path file, JsonObject json) throws IOException {
		Files.createDirectories(file.getParent());
		// Written to a sibling temp file and moved over the target atomically, so readers see
		// either the old or the new document, never a partial one.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temp, GSON.toJson(json), StandardCharsets.UTF_8);
		Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
