/*
 * Registers the layout packets on a channel the caller supplies: projected placement, test
 * generation, world inspection, picking a layout source, and the server reply that opens the
 * placement screen. Server-bound handlers check editor permission first, then either drop invalid
 * requests or report them. UseLayout opens an existing project right away. Otherwise it asks
 * StructureImportService to import the source under a new id, and opens the result when the import
 * calls back, if the player is still online and allowed. open either sends the project JSON for
 * placement or selects the project and sends its markers.
 */
package dev.dorbetro.realmcontrol.structure.network;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.network.NetworkCodec;
import dev.dorbetro.kineticcore.api.network.PacketChannel;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.project.PlacedDrafts;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.publish.TestPlacement;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureImportService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class LayoutNetwork {
	static void register(PacketChannel channel) {
		// Packet ids 21, 15, 16, 17 and 18 share this channel, and every encoder must write fields
		// in the order its decoder reads them.
		channel.registerServerbound(21, ProjectedPlacement.class, NetworkCodec.of((b, m) -> {
			b.writeUtf(m.id, 256); b.writeInt(m.min.getX()); b.writeInt(m.min.getY()); b.writeInt(m.min.getZ());
			b.writeUtf(m.dimension, 256); b.writeUtf(m.stamp, 128); b.writeBoolean(m.wand);
		}, b -> new ProjectedPlacement(b.readUtf(256), new BlockPos(b.readInt(), b.readInt(), b.readInt()),
			b.readUtf(256), b.readUtf(128), b.readBoolean())), (m, context) -> m.place(context.sender()));
		channel.registerServerbound(15, Generate.class, NetworkCodec.of((b, m) -> {
			b.writeUtf(m.id, 256); b.writeBlockPos(m.min);
		}, b -> new Generate(b.readUtf(256), b.readBlockPos())), (m, context) -> {
			// An unauthorised sender or an invalid id drops the request with no reply.
			if (StructureEditorModule.allowed(context.sender()) && StructureProject.validId(m.id)) {
				TestPlacement.generate(context.sender(), m.id, m.min);
			}
		});
		channel.registerServerbound(16, Inspect.class, NetworkCodec.of((b, m) -> {
			b.writeBlockPos(m.pos); b.writeVarInt(m.entityId);
		}, b -> new Inspect(b.readBlockPos(), b.readVarInt())), (m, context) -> {
			if (StructureEditorModule.allowed(context.sender())) {
				WorldStructureInspector.inspect(context.sender(), m.pos, m.entityId);
			}
		});
		channel.registerServerbound(17, UseLayout.class, NetworkCodec.of((b, m) -> {
			b.writeUtf(m.source, 256); b.writeVarInt(m.variant); b.writeBoolean(m.place);
		}, b -> new UseLayout(b.readUtf(256), b.readVarInt(), b.readBoolean())), (m, context) -> {
			ServerPlayer player = context.sender();
			// A negative variant index is dropped without a reply, like a missing permission or an
			// invalid id.
			if (!StructureEditorModule.allowed(player) || !StructureProject.validId(m.source) || m.variant < 0) {
				return;
			}
			// A source that already names a stored project opens it directly, skipping the import.
			StructureProject own = ProjectStore.load(m.source);
			if (own != null) {
				open(player, own, m.place);
				return;
			}
			// An import is stored under a freshly derived id rather than the source id.
			String id = WorldStructureInspector.newId(m.source);
			MinecraftServer server = player.level().getServer();
			UUID owner = player.getUUID();
			StructureImportService.request(player, m.source, m.variant, id, result -> {
				// The callback may run after the player has left, so the player is looked up again
				// by UUID and permission is checked again.
				ServerPlayer online = server.getPlayerList().getPlayer(owner);
				if (online == null || !StructureEditorModule.allowed(online)) {
					return;
				}
				// A failed import with no error message sends nothing.
				if (result.project() == null) {
					if (result.error() != null) {
						StructureEditorNetwork.result(online, result.error(), false);
					}
					return;
				}
				open(online, result.project(), m.place);
			});
		});
		// The project travels as JSON text of up to 1 << 18 (262144) characters, and the client
		// parses it back into a StructureProject.
		channel.registerClientbound(18, OpenPlacement.class, NetworkCodec.of((b, m) ->
			b.writeUtf(m.project, 1 << 18), b -> new OpenPlacement(b.readUtf(1 << 18))),
			m -> EditorClient.openPlacement(StructureProject.fromJson(JsonParser.parseString(m.project).getAsJsonObject())));
	}

	private static void open(ServerPlayer player, StructureProject project, boolean place) {
		// When placing, the project list is sent with an empty id; otherwise the project's id is
		// sent.
		StructureEditorNetwork.sendProjects(player, place ? "" : project.id, !place);
		if (place) {
			JsonObject json = project.toJson();
			// The placement JSON also carries the project's projection stamp and whether the
			// player's current world matches the project's source world.
			json.addProperty("projection_stamp", ProjectStore.projectionStamp(project));
			json.addProperty("origin_in_current_world",
				PlacedDrafts.worldKey(player.level()).equals(project.sourceWorld));
			StructureEditorNetwork.CHANNEL.sendToPlayer(player, new OpenPlacement(json.toString()));
		} else {
			StructureEditorNetwork.sendMarkers(player, project.id, "", true);
		}
	}

	private LayoutNetwork() {}

	record Generate(String id, BlockPos min) {}
	record Inspect(BlockPos pos, int entityId) {}
	record UseLayout(String source, int variant, boolean place) {}
	private record OpenPlacement(String project) {}

	record ProjectedPlacement(String id, BlockPos min, String dimension, String stamp, boolean wand) {
		void place(ServerPlayer player) {
			if (!StructureEditorModule.allowed(player)) {
				StructureEditorNetwork.result(player, KineticI18n.translatable("msg.realmcontrol.structure.no_permission"), false);
				return;
			}
			// Refused when the id is invalid, the stamp is empty, or the player is in a different
			// dimension from the one sent. It is also refused when the wand flag is set and the
			// controller is in neither hand; && binds tighter than ||, so the two hand checks
			// apply only when wand is set.
			if (!StructureProject.validId(this.id) || this.stamp.isEmpty()
				|| !player.level().dimension().identifier().toString().equals(this.dimension)
				|| this.wand && !player.getMainHandItem().is(StructureEditorModule.CONTROLLER.get())
				&& !player.getOffhandItem().is(StructureEditorModule.CONTROLLER.get())) {
				StructureEditorNetwork.result(player,
					KineticI18n.translatable("gui.realmcontrol.structure.projection.unavailable"), false);
				return;
			}
			// The stamp is passed on with the placement, unlike the plain Generate packet.
			TestPlacement.generate(player, this.id, this.min, this.stamp);
		}
	}
}
