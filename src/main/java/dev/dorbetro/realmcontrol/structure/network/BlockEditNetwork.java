/*
 * Carries single-block and block-inventory edits from the client editor to the server and sends
 * back the outcome. The client sends an Edit tagged with a request id and the project's scan time.
 * The server checks permission and scan state, then queues the write on a one-thread executor.
 * From that executor it returns to the server thread to reply, forget the project thumbnail and
 * resend the project list. Block edits travel as state strings and inventory edits as compressed
 * UTF-8, and every Reply is handed to both client pages that show edit results.
 */
package dev.dorbetro.realmcontrol.structure.network;

import dev.dorbetro.kineticcore.api.network.KineticCompression;
import dev.dorbetro.kineticcore.api.network.NetworkBuffer;
import dev.dorbetro.kineticcore.api.network.NetworkCodec;
import dev.dorbetro.kineticcore.api.network.NetworkVersionPolicy;
import dev.dorbetro.kineticcore.api.network.PacketChannel;
import dev.dorbetro.kineticcore.api.network.ServerPacketContext;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.client.gui.BlockEditPage;
import dev.dorbetro.realmcontrol.structure.client.gui.MarkersPage;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.InventoryEdits;
import dev.dorbetro.realmcontrol.structure.project.ProjectPreview;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEditNetwork {
	/**
	 * Length cap for block-state strings in both directions.
	 */
	public static final int MAX_STATE = 2048;
	/**
	 * Upper bound on decompressed inventory text, 64 KiB.
	 */
	public static final int MAX_INVENTORY = 64 * 1024;
	/**
	 * Cap on the compressed inventory byte array, used both when compressing and when reading.
	 */
	private static final int MAX_INVENTORY_BYTES = 12000;
	/**
	 * Request ids start at 1 and increase for each call to requestId.
	 */
	private static final AtomicInteger NEXT_REQUEST = new AtomicInteger();
	private static final String MESSAGE = "msg.realmcontrol.structure.block_edit.";
	private static final PacketChannel CHANNEL = PacketChannel.create(
		KineticResourceIds.of("realmcontrol", "structure_block_edit"), "1", NetworkVersionPolicy.ANY);
	/**
	 * One worker with a queue of 32; once the queue is full, execute throws
	 * RejectedExecutionException, which handle reports as busy. The daemon thread does not keep
	 * the JVM alive.
	 */
	private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(1, 1, 0L,
		TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), task -> {
			Thread thread = new Thread(task, "RealmControl structure block edits");
			thread.setDaemon(true);
			return thread;
		});

	private BlockEditNetwork() {
	}

	public static void register() {
		// Edit is server-bound id 0 and Reply is client-bound id 1; each codec's read order must
		// mirror its write order.
		CHANNEL.registerServerbound(0, Edit.class, NetworkCodec.of(
			(b, m) -> m.write(b), Edit::read), Edit::handle);
		CHANNEL.registerClientbound(1, Reply.class, NetworkCodec.of(
			(b, m) -> m.write(b), Reply::read), Reply::handleClient);
	}

	public static void save(int request, StructureProject project, BlockPos pos, String expected, String replacement) {
		// The project's scan time is sent so that apply can refuse the edit if the project was
		// rescanned in between.
		CHANNEL.sendToServer(new Edit(request, project.id, project.scannedAt, pos, false, expected, replacement));
	}

	public static int requestId() {
		return NEXT_REQUEST.incrementAndGet();
	}

	public static void saveInventory(int request, StructureProject project, BlockPos pos,
										 String expected, String replacement) {
		CHANNEL.sendToServer(new Edit(request, project.id, project.scannedAt, pos, true, expected, replacement));
	}

	private record Edit(int request, String project, long scannedAt, BlockPos pos, boolean inventory,
						String expected, String replacement) {
		static Edit read(NetworkBuffer buffer) {
			int request = buffer.readVarInt();
			String project = buffer.readUtf(256);
			long scannedAt = buffer.readLong();
			BlockPos pos = new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt());
			boolean inventory = buffer.readBoolean();
			// Java evaluates arguments left to right, so expected is read before replacement,
			// matching the order write uses.
			return new Edit(request, project, scannedAt, pos, inventory, readValue(buffer, inventory),
				readValue(buffer, inventory));
		}

		void write(NetworkBuffer buffer) {
			buffer.writeVarInt(this.request);
			buffer.writeUtf(this.project, 256);
			buffer.writeLong(this.scannedAt);
			buffer.writeInt(this.pos.getX());
			buffer.writeInt(this.pos.getY());
			buffer.writeInt(this.pos.getZ());
			buffer.writeBoolean(this.inventory);
			writeValue(buffer, this.expected, this.inventory);
			writeValue(buffer, this.replacement, this.inventory);
		}

		private static String readValue(NetworkBuffer buffer, boolean inventory) {
			// Inventory values are a length-capped compressed byte array, expanded to at most
			// MAX_INVENTORY. Block values are plain strings.
			return inventory
				? KineticCompression.decompressUtf8(buffer.readByteArray(MAX_INVENTORY_BYTES), MAX_INVENTORY)
				: buffer.readUtf(MAX_STATE);
		}

		private static void writeValue(NetworkBuffer buffer, String value, boolean inventory) {
			if (inventory) {
				buffer.writeByteArray(KineticCompression.compressUtf8(value, MAX_INVENTORY_BYTES), MAX_INVENTORY_BYTES);
			} else {
				buffer.writeUtf(value, MAX_STATE);
			}
		}

		void handle(ServerPacketContext context) {
			ServerPlayer player = context.sender();
			if (!StructureEditorModule.allowed(player)) {
				CHANNEL.sendToPlayer(player, error("permission"));
				return;
			}
			// Edits are refused while a scan of the same project is running.
			if (ScanService.busy(this.project)) {
				CHANNEL.sendToPlayer(player, error("busy"));
				return;
			}
			// The server and UUID are captured instead of the player, who may have left by the
			// time the worker finishes; the player is looked up again on the server thread.
			MinecraftServer server = player.level().getServer();
			UUID owner = player.getUUID();
			try {
				WRITER.execute(() -> {
					Reply reply = apply();
					// Reply handling goes back onto the server thread through server.execute.
					server.execute(() -> {
						ServerPlayer target = server.getPlayerList().getPlayer(owner);
						if (reply.saved()) {
							// The thumbnail is forgotten even if the player has gone offline,
							// since the saved project changed either way.
							StructureThumbnailService.forget(server, ProjectPreview.PREFIX + this.project);
						}
						if (target == null) {
							return;
						}
						CHANNEL.sendToPlayer(target, reply);
						if (reply.saved()) {
							StructureEditorNetwork.sendProjects(target, this.project);
						}
					});
				});
			} catch (RejectedExecutionException busy) {
				CHANNEL.sendToPlayer(player, error("busy"));
			}
		}

		private Reply apply() {
			// try-with-resources closes the draft on every return path. A missing draft, or one
			// scanned at a different time than the client's copy, is a conflict.
			try (ProjectStore.Draft draft = ProjectStore.openDraft(this.project)) {
				if (draft == null || draft.project().scannedAt != this.scannedAt) {
					return error("conflict");
				}
				ProjectStore.BlockEditStatus result;
				if (this.inventory) {
					CompoundTag before = InventoryEdits.parse(this.expected);
					CompoundTag after = InventoryEdits.parse(this.replacement);
					// Either inventory text failing to parse rejects the whole edit.
					if (before == null || after == null) {
						return error("invalid_items");
					}
					result = ProjectStore.replaceInventory(draft, this.pos, before, after);
				} else {
					BlockState state = BlockStates.parse(this.replacement);
					if (state == null) {
						return error("invalid");
					}
					BlockState original = BlockStates.parse(this.expected);
					// A block-entity state on either side, new or expected, is refused on this
					// block path.
					if (state.hasBlockEntity() || original != null && original.hasBlockEntity()) {
						return error("protected");
					}
					// Air is stored as the literal "minecraft:air" and any other state as
					// BlockStates.serialize output, so the stored string does not depend on how
					// the client wrote it.
					String normalized = state.isAir() ? "minecraft:air" : BlockStates.serialize(state);
					result = ProjectStore.replaceBlock(draft, this.pos, this.expected, normalized);
				}
				return switch (result) {
					// A saved edit reports blockRevision + 1; for example, a draft at revision 4
					// replies with 5.
					case SAVED -> new Reply(this.request, true, draft.project().blockRevision + 1,
						KineticI18n.translatable(MESSAGE + "saved"));
					case SAME -> error("unchanged");
					// OUTSIDE and CONFLICT both reach the client as the same conflict message.
					case OUTSIDE, CONFLICT -> error("conflict");
					case PROTECTED -> error("protected");
					case PALETTE_FULL -> error("palette_full");
				};
			} catch (IOException | RuntimeException failure) {
				return new Reply(this.request, false, 0,
					KineticI18n.translatable(MESSAGE + "failed", String.valueOf(failure.getMessage())));
			}
		}

		private Reply error(String key) {
			// Error replies always have saved false and revision 0.
			return new Reply(this.request, false, 0, KineticI18n.translatable(MESSAGE + key));
		}
	}

	public record Reply(int request, boolean saved, int revision, Component message) {
		static Reply read(NetworkBuffer buffer) {
			return new Reply(buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(), buffer.readComponent());
		}

		void write(NetworkBuffer buffer) {
			buffer.writeVarInt(this.request);
			buffer.writeBoolean(this.saved);
			buffer.writeVarInt(this.revision);
			buffer.writeComponent(this.message);
		}

		/**
		 * Each reply is handed to both BlockEditPage and MarkersPage.
		 */
		void handleClient() {
			BlockEditPage.receive(this);
			MarkersPage.receiveInventory(this);
		}
	}
}
