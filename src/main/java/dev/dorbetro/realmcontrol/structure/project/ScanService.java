/*
 * Copies a cuboid world region into a new scan directory for a structure project, spreading the
 * work over server ticks so each tick spends only a few milliseconds on it. start validates a
 * request and queues a Job. tick promotes the next queued job to current and calls its step with a
 * deadline. step walks the region in horizontal tiles: it holds each tile's chunks with tickets,
 * copies one 16-block section per call and hands finished tiles to a single background writer
 * thread. After every tile is written, project metadata is prepared on that thread and activated
 * on the server thread. cancel, stop and failures release chunk tickets and schedule the scan
 * directory for removal; the static queue, current job and tick timing are read and changed
 * without locking.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.mega.MegaLayout;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/** Captures world regions into structure projects in budgeted tiled passes. */
public final class ScanService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Per-tick time budget of 8 ms; tick halves it to 4 ms while the averaged tick interval is
	 * above about 66.7 ms.
	 */
	private static final long BUDGET_NANOS = 8_000_000L;
	/**
	 * Progress packets that are not forced are sent at most once per 150 ms for each job.
	 */
	private static final long PROGRESS_INTERVAL_NANOS = 150_000_000L;
	/**
	 * A chunk request still unfinished two minutes after it was made makes readyChunk throw, which
	 * fails the scan.
	 */
	private static final long CHUNK_WAIT_NANOS = TimeUnit.MINUTES.toNanos(2);
	/**
	 * Backpressure limit: step neither begins a new tile nor submits prepare while this many
	 * background writes, counted across all jobs, are outstanding.
	 */
	private static final int MAX_PENDING_WRITES = 4;
	/**
	 * Ticket added at radius 0 to each chunk of the tile being scanned, and removed when that
	 * chunk is finished or the job is cleaned up.
	 */
	private static final TicketType SCAN_TICKET = new TicketType(0L, 10);
	private static final AtomicInteger PENDING_WRITES = new AtomicInteger();
	/**
	 * One daemon thread runs tile writes, prepare and deferred removals in submission order, so a
	 * removal queued after a job's writes runs after them.
	 */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(command -> {
		var thread = new Thread(command, "RealmControl structure scan writer");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Daemon thread that only calls the chunk source for chunk futures, so those calls never run
	 * on the server thread.
	 */
	private static final ExecutorService CHUNK_REQUESTER = Executors.newSingleThreadExecutor(command -> {
		var thread = new Thread(command, "RealmControl structure scan chunk requests");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Jobs waiting to run, in FIFO order; tick takes the head only when no job is current.
	 */
	private static final Deque<Job> QUEUE = new ArrayDeque<>();
	private static @Nullable Job current;
	/**
	 * Nanosecond time of the previous tick call; zero means there is no previous sample yet, so
	 * the average is not updated.
	 */
	private static long lastTick;
	/**
	 * Exponential moving average of the milliseconds between tick calls, seeded with 50 ms.
	 */
	private static double tickInterval = 50.0D;

	private ScanService() {}

	/**
	 * Counts the write in PENDING_WRITES before submitting it and decrements in finally, so a
	 * write that throws still frees its slot; the returned future carries the exception to whoever
	 * joins it.
	 */
	private static <T> CompletableFuture<T> writeInBackground(final Supplier<T> write) {
		PENDING_WRITES.incrementAndGet();
		return CompletableFuture.supplyAsync(() -> {
			try {
				return write.get();
			} finally {
				PENDING_WRITES.decrementAndGet();
			}
		}, WRITER);
	}

	/**
	 * Plain scan with no source structure and no callback once the scan is ready.
	 */
	public static void start(final ServerPlayer player, final String id, final String name, final ServerLevel level, final @Nullable Selection.Box region, final List<Selection.Box> worldCutouts) {
		start(player, id, name, level, region, worldCutouts, "", null);
	}

	/**
	 * Checks run in a fixed order, and each failure sends its own message to the player: bad id,
	 * registered sample, invalid region, then a job with the same id already queued or running.
	 */
	public static void start(final ServerPlayer player, final String id, final String name, final ServerLevel level, final @Nullable Selection.Box region, final List<Selection.Box> worldCutouts, final String sourceStructure, final @Nullable Consumer<ServerPlayer> onReady) {
		if (!StructureProject.validId(id)) {
			StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.project.bad_id", id), false);
			return;
		}
		final StructureProject existing = ProjectStore.load(id);
		// A project with a non-negative sourceVariant is a registered sample and cannot be
		// replaced by a world scan; prepare checks this again in case the project changes while
		// the job waits.
		if (existing != null && existing.sourceVariant >= 0) {
			StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.import.scan"), false);
			return;
		}
		final String problem = Selection.problem(region, level.getMinY(), level.getMaxY() + 1);
		if (problem != null) {
			StructureEditorNetwork.result(player, KineticI18n.translatable(problem, Selection.MAX_FOOTPRINT), false);
			return;
		}
		if (busy(id)) {
			StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.scan.busy"), false);
			return;
		}
		// Reached with a null region only if Selection.problem accepted it; the request is then
		// dropped without a message.
		if (region == null) {
			return;
		}
		final Job job = new Job(player.getUUID(), id, name, level, region, worldCutouts);
		job.sourceStructure = sourceStructure;
		job.onReady = onReady;
		QUEUE.addLast(job);
		// The forced packet tells the owner its queue position right away instead of waiting for
		// the first tick.
		job.sendProgress(player.level().getServer(), true);
	}

	public static void cancel(final ServerPlayer player, final String id) {
		// Iterates over a copy because matching jobs are removed from QUEUE inside the loop.
		for (final Job job : new ArrayList<>(QUEUE)) {
			if (job.id.equals(id) && job.owner.equals(player.getUUID())) {
				QUEUE.remove(job);
				job.finish(player.level().getServer(), KineticI18n.translatable("msg.realmcontrol.structure.scan.cancelled"));
			}
		}
		// The current job is only flagged here; its next step sees the flag, cleans up and sends
		// the cancelled message.
		if (current != null && current.id.equals(id) && current.owner.equals(player.getUUID())) {
			current.cancelled = true;
		}
	}

	public static boolean running() {
		return current != null;
	}

	/**
	 * Checks both the current job and the queue, so two scans of the same id can never be queued
	 * together.
	 */
	public static boolean busy(final String id) {
		return (current != null && current.id.equals(id)) || QUEUE.stream().anyMatch(job -> job.id.equals(id));
	}

	/**
	 * True once the current job has submitted prepare, meaning all tiles are written and the
	 * project is being finalised.
	 */
	public static boolean sealing(final String id) {
		return current != null && current.id.equals(id) && current.prepared != null;
	}

	/**
	 * Queued jobs are dropped without notifying their owners; the current job releases its tickets
	 * and schedules its scan directory for removal. Timing is reset so the next tick starts a
	 * fresh average.
	 */
	public static void stop(final MinecraftServer server) {
		QUEUE.clear();
		if (current != null) {
			current.cancelled = true;
			current.cleanUp();
			current = null;
		}
		lastTick = 0L;
		tickInterval = 50.0D;
	}

	public static void tick(final MinecraftServer server) {
		final long now = System.nanoTime();
		if (lastTick != 0L) {
			// Example: with an average of 50 ms and a 100 ms gap, the new average is 50×0.9 +
			// 100×0.1 = 55 ms.
			tickInterval = tickInterval * 0.9D + ((now - lastTick) / 1_000_000.0D) * 0.1D;
		}
		lastTick = now;
		if (current == null) {
			current = QUEUE.pollFirst();
			if (current == null) {
				return;
			}
		}
		// 2000/30 ≈ 66.7 ms per tick, i.e. slower than 15 ticks per second; the server then gets
		// the smaller 4 ms budget.
		final long budget = tickInterval > 2_000.0D / 30.0D ? BUDGET_NANOS / 2L : BUDGET_NANOS;
		final Job job = current;
		try {
			// step returns true once the job is finished, cancelled or installed; false means call
			// again on a later tick.
			if (job.step(server, now + budget)) {
				current = null;
			}
		} catch (final IOException | RuntimeException | LinkageError exception) {
			LOGGER.warn("Structure scan of {} failed", job.id, exception);
			job.cleanUp();
			// Failures joined from background futures arrive wrapped, so the cause's message is
			// shown to the player when one exists.
			final Throwable cause = exception.getCause() == null ? exception : exception.getCause();
			job.finish(server, KineticI18n.translatable("msg.realmcontrol.structure.scan.failed", String.valueOf(cause.getMessage())));
			current = null;
		}
	}

	/**
	 * State of one scan, kept across ticks: the current tile and chunk position, the tile being
	 * filled, held chunk tickets, outstanding writes and running totals that prepare stores into
	 * the project.
	 */
	private static final class Job {
		final UUID owner;
		final String id;
		final String name;
		final ServerLevel level;
		final Selection.Box region;
		final List<Selection.Box> worldCutouts;
		/**
		 * tileSize is the edge length of a square tile in blocks; tilesX and tilesZ count tiles
		 * along each axis, with the last ones possibly narrower.
		 */
		final int tileSize;
		final int tilesX;
		final int tilesZ;
		final long total;
		final Path newScan;
		/**
		 * Outstanding tile writes in submission order; reapWrites removes finished ones from the
		 * front.
		 */
		final Deque<CompletableFuture<Void>> writes = new ArrayDeque<>();
		/**
		 * Bit tileZ × tilesX + tileX is set for a tile that held no blocks, block entities or
		 * entities, so no file was written for it.
		 */
		final BitSet emptyTiles = new BitSet();
		/**
		 * Volatile because the writer and chunk-request threads read it to skip work after
		 * cancellation.
		 */
		volatile boolean cancelled;
		/**
		 * Set once the scan is activated; after that cleanUp must not delete the directory.
		 */
		boolean installed;
		/**
		 * Blocks counted so far, including air; divided by total to give progress.
		 */
		long done;
		long lastProgress;
		int tileX;
		int tileZ;
		int tileWidth;
		int tileDepth;
		/**
		 * Created lazily by contents on the first non-air block, block entity or entity, so an
		 * all-air tile allocates nothing.
		 */
		@Nullable Tile tile;
		/**
		 * Per-tile cache from block state to palette index, compared by identity; cleared in
		 * endTile because each tile has its own palette.
		 */
		final Map<BlockState, Integer> tilePalette = new IdentityHashMap<>();
		/**
		 * Chunks of the current tile in scan order; empty means no tile is in progress and step
		 * must call beginTile.
		 */
		List<ChunkPos> chunks = List.of();
		final Map<ChunkPos, PendingChunk> requests = new HashMap<>();
		final Set<ChunkPos> heldChunks = new HashSet<>();
		/**
		 * Chunk whose sections are being copied; kept across ticks so the lookup happens once per
		 * chunk rather than once per section.
		 */
		@Nullable LevelChunk activeChunk;
		int chunkIndex;
		/**
		 * Section Y coordinate (block Y >> 4) to copy next in the active chunk.
		 */
		int sectionY;
		long blocks;
		long blockEntities;
		long containers;
		long entities;
		long entityChunksSkipped;
		/**
		 * Non-air blocks with a collision shape in the region's bottom layer; prepare uses it to
		 * set embed.
		 */
		long bottomSolid;
		final Markers markers = new Markers();
		/**
		 * Non-null once prepare is submitted; it then stays set, so prepare is submitted only
		 * once.
		 */
		@Nullable CompletableFuture<StructureProject> prepared;
		String sourceStructure = "";
		@Nullable Consumer<ServerPlayer> onReady;

		Job(final UUID owner, final String id, final String name, final ServerLevel level, final Selection.Box region, final List<Selection.Box> worldCutouts) {
			this.owner = owner;
			this.id = id;
			this.name = name;
			this.level = level;
			this.region = region;
			this.worldCutouts = List.copyOf(worldCutouts);
			// Example: a 300×40 footprint uses 32-block tiles, a 200×200 one uses 64-block tiles.
			this.tileSize = Math.max(region.sizeX(), region.sizeZ()) > 256 ? 32 : 64;
			// Ceiling division: a 100-block width with 64-block tiles gives (100 + 63) / 64 = 2
			// tiles.
			this.tilesX = (region.sizeX() + this.tileSize - 1) / this.tileSize;
			this.tilesZ = (region.sizeZ() + this.tileSize - 1) / this.tileSize;
			this.total = region.volume();
			this.newScan = ProjectStore.newScan(id);
		}

		/**
		 * Resumable state machine: each call continues where the last stopped and returns early
		 * whenever the deadline passes, a chunk is not loaded yet or writes must finish.
		 */
		boolean step(final MinecraftServer server, final long deadline) throws IOException {
			if (this.cancelled) {
				this.cleanUp();
				this.finish(server, KineticI18n.translatable("msg.realmcontrol.structure.scan.cancelled"));
				return true;
			}
			this.reapWrites();
			while (this.tileZ < this.tilesZ) {
				if (this.chunks.isEmpty()) {
					// A new tile starts only within budget and below the global write limit, which
					// caps how many finished tiles can wait in memory.
					if (System.nanoTime() >= deadline || PENDING_WRITES.get() >= MAX_PENDING_WRITES) {
						return this.waitForWork(server);
					}
					this.beginTile();
				}
				// Each pass copies one section of one chunk; scanSection advances chunkIndex after
				// the chunk's top section.
				while (this.chunkIndex < this.chunks.size()) {
					if (System.nanoTime() >= deadline) {
						return this.waitForWork(server);
					}
					final ChunkPos chunk = this.chunks.get(this.chunkIndex);
					if (this.activeChunk == null) {
						this.activeChunk = this.readyChunk(chunk);
					}
					if (this.activeChunk == null) {
						// The chunk is still loading; progress is sent and the same chunk is tried
						// again next tick.
						return this.waitForWork(server);
					}
					this.scanSection(this.activeChunk, chunk);
				}
				this.endTile();
				this.reapWrites();
				// Tiles advance row by row: X first, then Z, matching the emptyTiles index order.
				if (++this.tileX >= this.tilesX) {
					this.tileX = 0;
					this.tileZ++;
				}
			}
			// Tile files must all exist before prepare builds the project around them.
			if (!this.writes.isEmpty()) {
				return this.waitForWork(server);
			}
			if (this.prepared == null) {
				if (PENDING_WRITES.get() >= MAX_PENDING_WRITES) {
					return this.waitForWork(server);
				}
				this.prepared = writeInBackground(this::prepare);
			}
			if (!this.prepared.isDone()) {
				return this.waitForWork(server);
			}
			// activateScan may refuse for now; the already finished prepared result is reused on
			// the next tick.
			if (!ProjectStore.activateScan(this.newScan, this.prepared.join())) {
				return this.waitForWork(server);
			}
			this.installed = true;
			this.complete(server);
			return true;
		}

		private boolean waitForWork(final MinecraftServer server) {
			this.sendProgress(server, false);
			return false;
		}

		/**
		 * Joining a finished future rethrows a failed write, so the error reaches tick's handler
		 * on the server thread.
		 */
		private void reapWrites() {
			while (!this.writes.isEmpty() && this.writes.peekFirst().isDone()) {
				this.writes.removeFirst().join();
			}
		}

		private int tileMinX() {
			return this.region.min().getX() + this.tileX * this.tileSize;
		}

		private int tileMinZ() {
			return this.region.min().getZ() + this.tileZ * this.tileSize;
		}

		/**
		 * Computes the tile's clipped size and lists the chunks it overlaps. Example: tile minimum
		 * X 100 and width 64 covers blocks 100..163, so chunk X runs from 100 >> 4 = 6 to 163 >> 4
		 * = 10. Arithmetic shifts floor, so negative coordinates map correctly too.
		 */
		private void beginTile() {
			this.tileWidth = Math.min(this.tileSize, this.region.max().getX() - this.tileMinX() + 1);
			this.tileDepth = Math.min(this.tileSize, this.region.max().getZ() - this.tileMinZ() + 1);
			final List<ChunkPos> tileChunks = new ArrayList<>();
			for (int chunkZ = this.tileMinZ() >> 4; chunkZ <= (this.tileMinZ() + this.tileDepth - 1) >> 4; chunkZ++) {
				for (int chunkX = this.tileMinX() >> 4; chunkX <= (this.tileMinX() + this.tileWidth - 1) >> 4; chunkX++) {
					final ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
					tileChunks.add(chunk);
					this.holdChunk(chunk);
					// Every chunk gets a ticket, but only chunks not already loaded get a
					// background load request.
					if (this.level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
						this.requestChunk(chunk);
					}
				}
			}
			this.chunks = tileChunks;
			this.chunkIndex = 0;
			// Scanning of each chunk starts at the section holding the region's lowest Y.
			this.sectionY = this.region.min().getY() >> 4;
		}

		private Tile contents() {
			if (this.tile == null) {
				this.tile = new Tile(this.tileWidth, this.region.sizeY(), this.tileDepth);
			}
			return this.tile;
		}

		private void holdChunk(final ChunkPos chunk) {
			this.heldChunks.add(chunk);
			this.level.getChunkSource().addTicketWithRadius(SCAN_TICKET, chunk, 0);
		}

		private void removeChunkTicket(final ChunkPos chunk) {
			this.level.getChunkSource().removeTicketWithRadius(SCAN_TICKET, chunk, 0);
		}

		/**
		 * computeIfAbsent keeps one request per chunk, so repeated calls return the same future
		 * and keep the original start time for the timeout. The inner future from the chunk source
		 * is flattened with thenCompose.
		 */
		private PendingChunk requestChunk(final ChunkPos chunk) {
			return this.requests.computeIfAbsent(chunk, ignored -> new PendingChunk(
				System.nanoTime(),
				CompletableFuture.supplyAsync(() -> {
					if (this.cancelled) {
						return CompletableFuture.<ChunkAccess>completedFuture(null);
					}
					return this.level.getChunkSource()
						.getChunkFuture(MegaLayout.chunkX(chunk), MegaLayout.chunkZ(chunk), ChunkStatus.FULL, true)
						.thenApply(result -> result.orElse(null));
				}, CHUNK_REQUESTER).thenCompose(future -> future)
			));
		}

		/**
		 * A loaded chunk is used directly; otherwise the pending request is checked without
		 * blocking. null means try again later, and a finished request that produced no full
		 * chunk, including one skipped after cancellation, throws.
		 */
		private @Nullable LevelChunk readyChunk(final ChunkPos chunk) {
			final LevelChunk immediate = this.level.getChunkSource().getChunkNow(MegaLayout.chunkX(chunk), MegaLayout.chunkZ(chunk));
			if (immediate != null) {
				return immediate;
			}
			final PendingChunk pending = this.requestChunk(chunk);
			if (!pending.future.isDone()) {
				if (System.nanoTime() - pending.started > CHUNK_WAIT_NANOS) {
					throw new IllegalStateException("Timed out loading chunk " + chunk);
				}
				return null;
			}
			if (pending.future.join() instanceof LevelChunk full) {
				return full;
			}
			throw new IllegalStateException("Unable to load chunk " + chunk);
		}

		/**
		 * Copies one 16-block section of the part of this chunk that lies inside the current tile,
		 * then advances sectionY or, after the top section, releases the chunk and moves to the
		 * next.
		 */
		private void scanSection(final LevelChunk chunk, final ChunkPos chunkPos) {
			final int minX = Math.max(this.tileMinX(), chunkPos.getMinBlockX());
			final int maxX = Math.min(this.tileMinX() + this.tileWidth - 1, chunkPos.getMaxBlockX());
			final int minZ = Math.max(this.tileMinZ(), chunkPos.getMinBlockZ());
			final int maxZ = Math.min(this.tileMinZ() + this.tileDepth - 1, chunkPos.getMaxBlockZ());
			final int minY = this.region.min().getY();
			final int maxY = this.region.max().getY();
			// Block entities and entities are collected once per chunk, on the pass over its
			// lowest section.
			if (this.sectionY == minY >> 4) {
				this.captureChunkContents(chunk, chunkPos, minX, maxX, minZ, maxZ);
			}
			// Clips the section to the region's Y range. Example: region Y 60..70 in section 3
			// (blocks 48..63) gives yStart 60 and yEnd 63.
			final int yStart = Math.max(minY, this.sectionY << 4);
			final int yEnd = Math.min(maxY, (this.sectionY << 4) + 15);
			final int columnCount = (maxX - minX + 1) * (maxZ - minZ + 1);
			final int sectionIndex = chunk.getSectionIndex(yStart);
			// A section index outside the chunk's array is treated as empty, just like an all-air
			// section.
			final LevelChunkSection section = sectionIndex >= 0 && sectionIndex < chunk.getSections().length ? chunk.getSection(sectionIndex) : null;
			if (section != null && !section.hasOnlyAir()) {
				Tile target = this.tile;
				final int tileOriginX = this.tileMinX();
				final int tileOriginZ = this.tileMinZ();
				for (int y = yStart; y <= yEnd; y++) {
					for (int z = minZ; z <= maxZ; z++) {
						for (int x = minX; x <= maxX; x++) {
							final BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
							if (state.isAir()) {
								continue;
							}
							if (target == null) {
								target = this.contents();
							}
							// New states are serialized and added to the tile's palette once;
							// later hits reuse the cached index.
							Integer index = this.tilePalette.get(state);
							if (index == null) {
								index = target.index(BlockStates.serialize(state));
								this.tilePalette.put(state, index);
							}
							// Cell coordinates are relative to the tile origin and the region's
							// bottom Y; the index is stored as a short.
							target.cells[target.cell(x - tileOriginX, y - minY, z - tileOriginZ)] = index.shortValue();
							this.blocks++;
							if (y == minY && !state.getCollisionShape(this.level, new BlockPos(x, y, z)).isEmpty()) {
								this.bottomSolid++;
							}
						}
					}
				}
			}
			// Progress counts every column-block of the clipped section, air included. Example:
			// 16×16 columns over 16 levels adds 4096.
			this.done += (long) columnCount * (yEnd - yStart + 1);
			this.sectionY++;
			// After the top section the chunk's request, ticket and hold are released and sectionY
			// is reset for the next chunk.
			if (this.sectionY > maxY >> 4) {
				this.sectionY = minY >> 4;
				this.requests.remove(chunkPos);
				this.removeChunkTicket(chunkPos);
				this.heldChunks.remove(chunkPos);
				this.activeChunk = null;
				this.chunkIndex++;
			}
		}

		/**
		 * Records block entities and entities that lie in this chunk's part of the tile. Tile data
		 * uses tile-relative positions, while markers use positions relative to the region
		 * minimum.
		 */
		private void captureChunkContents(final LevelChunk chunk, final ChunkPos chunkPos, final int minX, final int maxX, final int minZ, final int maxZ) {
			final int minY = this.region.min().getY();
			final int maxY = this.region.max().getY();
			for (final var chunkEntry : chunk.getBlockEntities().entrySet()) {
				final BlockPos pos = chunkEntry.getKey();
				if (pos.getX() < minX || pos.getX() > maxX || pos.getZ() < minZ || pos.getZ() > maxZ
					|| pos.getY() < minY || pos.getY() > maxY) {
					continue;
				}
				final CompoundTag tag = blockEntityTag(chunkEntry.getValue());
				// Coordinates are dropped from the tag because the cell index already gives the
				// position.
				tag.remove("x");
				tag.remove("y");
				tag.remove("z");
				this.contents().blockEntities.put(this.contents().cell(pos.getX() - this.tileMinX(), pos.getY() - minY, pos.getZ() - this.tileMinZ()), tag);
				this.blockEntities++;
				if (chunkEntry.getValue() instanceof Container) {
					this.containers++;
				}
				markBlockEntity(this.markers, chunkEntry.getValue(), pos.getX() - this.region.min().getX(), pos.getY() - minY, pos.getZ() - this.region.min().getZ(), tag);
			}
			// When the chunk's entities are not loaded, none are copied; the skip is counted and
			// stored in the project.
			if (!this.level.areEntitiesLoaded(ChunkPos.pack(MegaLayout.chunkX(chunkPos), MegaLayout.chunkZ(chunkPos)))) {
				this.entityChunksSkipped++;
				return;
			}
			// Spans the full region height; the upper bounds get +1 because block maxima are
			// inclusive while box bounds are continuous.
			final AABB section = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
			for (final var entity : this.level.getEntities((Entity) null, section, candidate -> !(candidate instanceof Player) && !candidate.isPassenger())) {
				// The query matches entities whose boxes touch the area, so an entity is kept only
				// if its position lies inside; this stops an entity from being copied by two
				// neighbouring tiles.
				if (!entity.getType().canSerialize() || !section.contains(entity.getX(), entity.getY(), entity.getZ())) {
					continue;
				}
				final CompoundTag tag = entityTag(entity);
				this.contents().entities.add(new Tile.EntityData(entity.getX() - this.tileMinX(), entity.getY() - minY, entity.getZ() - this.tileMinZ(), tag));
				this.entities++;
				// Entity markers are capped at Markers.MAX_ENTITIES, but every qualifying entity
				// is still stored in the tile.
				if (this.markers.entities.size() < Markers.MAX_ENTITIES) {
					final Markers.EntityMark mark = new Markers.EntityMark();
					mark.type = tag.getStringOr("id", "");
					mark.sourceUuid = entity.getUUID().toString();
					mark.x = entity.getX() - this.region.min().getX();
					mark.y = entity.getY() - minY;
					mark.z = entity.getZ() - this.region.min().getZ();
					mark.name = entity.hasCustomName() ? entity.getCustomName().getString() : "";
					this.markers.entities.add(mark);
				}
			}
		}

		/**
		 * Resets per-tile state and, if the tile holds content, queues its file write; the write
		 * captures the finished tile, so the next tile can start at once.
		 */
		private void endTile() {
			final Tile finished = this.tile;
			this.tile = null;
			this.tilePalette.clear();
			this.chunks = List.of();
			if (finished == null) {
				// Example: with 3 tiles per row, tile (1, 2) sets bit 2×3 + 1 = 7.
				this.emptyTiles.set(this.tileZ * this.tilesX + this.tileX);
				return;
			}
			final Path tile = ProjectStore.tile(this.newScan.resolve("tiles"), this.tileX, this.tileZ);
			// A write that starts after cancellation does nothing, since the directory is going to
			// be removed.
			this.writes.add(writeInBackground(() -> {
				if (this.cancelled) {
					return null;
				}
				try {
					finished.write(tile);
					return null;
				} catch (final IOException exception) {
					throw new UncheckedIOException(exception);
				}
			}));
		}

		/**
		 * Runs on the writer thread after all tile writes. It loads or creates the project, copies
		 * in the scan totals and writes the scan's cutouts, markers and empty-tile set. Returns
		 * null if cancelled.
		 */
		private StructureProject prepare() {
			if (this.cancelled) {
				return null;
			}
			try {
				StructureProject project = ProjectStore.load(this.id);
				if (project != null && project.sourceVariant >= 0) {
					throw new IOException("Registered structure samples cannot be rescanned from the world");
				}
				// Name, salt, embed and mega spacing are set only for a new project; a rescan
				// keeps the existing project's values.
				final boolean fresh = project == null;
				if (fresh) {
					project = new StructureProject();
					project.id = this.id;
					project.sourceStructure = this.sourceStructure;
					project.name = this.name.isBlank() ? this.id : this.name;
					// Salt is derived from the id's hash and the current time, then reduced into
					// 0..999,999,999.
					project.generation.salt = (int) (Math.abs(this.id.hashCode() * 31L + System.nanoTime()) % 1_000_000_000L);
					// embed is 1 when at least 70% of the footprint's bottom layer is solid; for a
					// 10×10 footprint that needs 70 blocks, since 70×10 ≥ 100×7.
					project.embed = this.bottomSolid * 10L >= ((long) this.region.sizeX() * this.region.sizeZ()) * 7L ? 1 : 0;
					project.size = new int[] { this.region.sizeX(), this.region.sizeY(), this.region.sizeZ() };
					if ("mega".equals(project.tier())) {
						project.generation.separation = project.megaSeparation() + 4;
						project.generation.spacing = project.generation.separation + 24;
					}
				}
				project.createdVersion = minecraftVersion();
				project.dataVersion = SharedConstants.getCurrentVersion().dataVersion().version();
				project.dimension = this.level.dimension().identifier().toString();
				project.sourceWorld = PlacedDrafts.worldKey(this.level);
				project.origin = new int[] { this.region.min().getX(), this.region.min().getY(), this.region.min().getZ() };
				project.size = new int[] { this.region.sizeX(), this.region.sizeY(), this.region.sizeZ() };
				project.tileSize = this.tileSize;
				project.blocks = this.blocks;
				project.blockEntities = this.blockEntities;
				project.containers = this.containers;
				project.entities = this.entities;
				project.entityChunksSkipped = this.entityChunksSkipped;
				project.missing.clear();
				project.scannedAt = System.currentTimeMillis();
				// A rescanned project is marked modified unless it is still a draft.
				if (!"draft".equals(project.status)) {
					project.status = "modified";
				}

				// A new project takes the world cutouts given at start; a rescan keeps its stored
				// cutouts and carries its old markers over into the new ones.
				final Cutouts cutouts = fresh ? this.relativeCutouts() : ProjectStore.cutouts(project);
				if (!fresh) {
					this.markers.carryOver(ProjectStore.markers(project));
				}
				ProjectStore.prepareScan(this.newScan, cutouts, this.markers, this.emptyTiles);
				return project;
			} catch (final IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}

		/**
		 * Runs on the server thread after activation. It drops the cached thumbnail, sends the
		 * final packets and fires onReady only if the owner is online and still allowed to use the
		 * editor.
		 */
		private void complete(final MinecraftServer server) {
			StructureThumbnailService.forget(server, ProjectPreview.PREFIX + this.id);
			// Sets done to total so the last regular progress packet shows the scan as nearly
			// complete before the finished packet.
			this.done = this.total;
			this.sendProgress(server, true);
			// Cleared before onReady runs, so the callback sees no scan running.
			current = null;
			final var player = server.getPlayerList().getPlayer(this.owner);
			if (player != null) {
				StructureEditorNetwork.CHANNEL.sendToPlayer(
					player,
					new StructureEditorNetwork.ScanProgressPacket(this.id, 1.0F, 0, true, null)
				);
				StructureEditorNetwork.sendProjects(player, this.id);
				if (this.onReady != null && StructureEditorModule.allowed(player)) {
					this.onReady.accept(player);
				}
			}
		}

		/**
		 * Clips each world cutout to the region and stores it relative to the region minimum, with
		 * names #1, #2 and so on. Example: region min X 100 and cutout X 90..110 gives X 0..10.
		 * Boxes that don't overlap the region, and those beyond MAX_BOXES, are skipped.
		 */
		private Cutouts relativeCutouts() {
			final Cutouts cutouts = new Cutouts();
			final BlockPos min = this.region.min(); final BlockPos max = this.region.max();
			int n = 0;
			for (final Selection.Box box : this.worldCutouts) {
				final int minX = Math.max(box.min().getX(), min.getX());
				final int minY = Math.max(box.min().getY(), min.getY());
				final int minZ = Math.max(box.min().getZ(), min.getZ());
				final int maxX = Math.min(box.max().getX(), max.getX());
				final int maxY = Math.min(box.max().getY(), max.getY());
				final int maxZ = Math.min(box.max().getZ(), max.getZ());
				if (minX <= maxX && minY <= maxY && minZ <= maxZ && cutouts.boxes.size() < Cutouts.MAX_BOXES) {
					cutouts.boxes.add(new Cutouts.Box("#" + ++n, minX - min.getX(), minY - min.getY(), minZ - min.getZ(), maxX - min.getX(), maxY - min.getY(), maxZ - min.getZ(), false));
				}
			}
			return cutouts;
		}

		/**
		 * Does nothing after installation. Otherwise it flags cancellation, releases every held
		 * chunk and drops pending requests.
		 */
		void cleanUp() {
			if (this.installed) {
				return;
			}
			this.cancelled = true;
			this.heldChunks.forEach(this::removeChunkTicket);
			this.heldChunks.clear();
			this.requests.clear();
			final Path abandoned = this.newScan;
			// If writes or prepare may still be queued on the writer thread, the removal is queued
			// behind them so it runs after them.
			if (this.writes.isEmpty() && this.prepared == null) {
				ProjectStore.removeInBackground(abandoned);
			} else {
				WRITER.execute(() -> ProjectStore.removeInBackground(abandoned));
			}
		}

		private static String minecraftVersion() {
			return SharedConstants.getCurrentVersion().name();
		}

		/**
		 * Sends a finished packet with zero progress and the reason; the caller is responsible for
		 * cleaning up first.
		 */
		void finish(final MinecraftServer server, final Component reason) {
			final var player = server.getPlayerList().getPlayer(this.owner);
			if (player != null) {
				StructureEditorNetwork.CHANNEL.sendToPlayer(player, new StructureEditorNetwork.ScanProgressPacket(this.id, 0.0F, 0, true, reason));
			}
		}

		void sendProgress(final MinecraftServer server, final boolean force) {
			final long now = System.nanoTime();
			// Forced packets bypass the 150 ms throttle, which is still restarted by them.
			if (!force && now - this.lastProgress < PROGRESS_INTERVAL_NANOS) {
				return;
			}
			this.lastProgress = now;
			final var player = server.getPlayerList().getPlayer(this.owner);
			if (player == null) {
				return;
			}
			// queue position: queued jobs up to and including this one (zero when this job is current)
			int queue = 0;
			if (current != this) {
				for (final Job job : QUEUE) {
					queue++;
					if (job == this) {
						break;
					}
				}
			}
			// Progress is capped at 0.999 so only the completion packet reports 1.0; an empty
			// region reports 1.0 at once.
			StructureEditorNetwork.CHANNEL.sendToPlayer(
				player,
				new StructureEditorNetwork.ScanProgressPacket(
					this.id,
					this.total == 0L ? 1.0F : (float) Math.min(0.999D, this.done / (double) this.total),
					queue,
					false,
					null
				)
			);
		}
	}

	/**
	 * Start time of a chunk request, for the timeout in readyChunk, and its future.
	 */
	private record PendingChunk(long started, CompletableFuture<ChunkAccess> future) {}

	/**
	 * Sorts block entities into the marker ledger: spawners record their
	 * spawned entity, containers and lootable blocks record their contents
	 * and loot table.
	 */
	static void markBlockEntity(final Markers markers, final BlockEntity blockEntity, final int x, final int y, final int z, final CompoundTag tag) {
		final String block = BuiltInRegistries.BLOCK.getKey(
			blockEntity.getBlockState().getBlock()).toString();
		if (blockEntity instanceof SpawnerBlockEntity) {
			final Markers.Spawner spawner = new Markers.Spawner();
			spawner.x = x; spawner.y = y; spawner.z = z;
			spawner.block = block;
			spawner.entity = tag.getCompoundOrEmpty("SpawnData").getCompoundOrEmpty("entity").getStringOr("id", "");
			markers.spawners.add(spawner);
			return;
		}
		// Anything that is neither lootable nor a container, and is not a spawner, gets no marker.
		final boolean lootable = lootable(blockEntity);
		if (!lootable && !(blockEntity instanceof Container)) {
			return;
		}
		final Markers.Container container = new Markers.Container();
		container.x = x; container.y = y; container.z = z;
		container.block = block;
		container.lootable = lootable;
		// Counts the Items list plus one for a single item key, which is how a brushable block
		// stores its item.
		container.items = tag.getListOrEmpty("Items").size()
			+ (tag.contains("item") ? 1 : 0);
		final String table = tag.getStringOr("LootTable", "");
		// Mode and table are set only for lootable blocks whose tag names a loot table.
		if (lootable && !table.isEmpty()) {
			container.mode = "table";
			container.table = table;
		}
		markers.containers.add(container);
	}

	/**
	 * Brushable blocks and randomizable containers can carry a loot table, so markBlockEntity
	 * treats them as lootable.
	 */
	public static boolean lootable(final BlockEntity blockEntity) {
		return blockEntity instanceof BrushableBlockEntity || blockEntity instanceof RandomizableContainer;
	}

	/** Serialize a block entity with its full metadata, using its level's registries. */
	public static CompoundTag blockEntityTag(final BlockEntity blockEntity) {
		return blockEntityTag(blockEntity, blockEntity.getLevel().registryAccess());
	}

	public static CompoundTag blockEntityTag(final BlockEntity blockEntity, final HolderLookup.Provider registries) {
		return blockEntity.saveWithFullMetadata(registries);
	}

	/** Serialize an entity with its type id and without its UUID. */
	public static CompoundTag entityTag(final Entity entity) {
		// Problems reported while saving are discarded, and the entity's own registries are used
		// for registry-dependent data.
		final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
		entity.saveWithoutId(output);
		final CompoundTag tag = output.buildResult();
		tag.putString("id", EntityType.getKey(entity.getType()).toString());
		// Dropping the UUID means copies placed from the stored tag can receive their own UUIDs.
		tag.remove("UUID");
		return tag;
	}
}
