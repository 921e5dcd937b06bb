/*
 * Registers the mega structure type, its spread placement type and the tile piece type through
 * KineticWorldgenTypes, each under the realmcontrol namespace. The structure and placement types
 * only expose their codecs. The piece type rebuilds MegaTilePiece from saved NBT, and
 * MegaTilePiece reads PIECE back when it is constructed. install ties the template cache to the
 * server's lifetime.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import dev.dorbetro.kineticcore.api.event.KineticEventPriority;
import dev.dorbetro.kineticcore.api.registry.KineticRegistryHandle;
import dev.dorbetro.kineticcore.api.registry.KineticWorldgenTypes;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.server.event.KineticServerEvents;

import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** Structure, placement and piece type registrations. */
public final class MegaTypes {
	public static final KineticRegistryHandle<StructureType<MegaStructure>> STRUCTURE =
		KineticWorldgenTypes.structureType(KineticResourceIds.of("realmcontrol", "mega"), MegaTypes::structureType);
	public static final KineticRegistryHandle<StructurePlacementType<MegaPlacement>> PLACEMENT =
		KineticWorldgenTypes.placementType(KineticResourceIds.of("realmcontrol", "mega_spread"),
			MegaTypes::placementType);
	public static final KineticRegistryHandle<StructurePieceType> PIECE =
		KineticWorldgenTypes.pieceType(KineticResourceIds.of("realmcontrol", "mega_tile"),
			() -> (StructurePieceType.ContextlessType) MegaTilePiece::new);

	private MegaTypes() {
	}

	/** Clears the template cache when the server stops. */
	public static void install() {
		// Cached templates are looked up through a server's structure manager, so the cache is
		// dropped when that server stops.
		KineticServerEvents.onStopped(KineticEventPriority.NORMAL, server -> MegaTemplates.clear());
	}

	private static StructureType<MegaStructure> structureType() {
		// Each type only supplies its codec, which the registry uses to read and write instances.
		return () -> MegaStructure.CODEC;
	}

	private static StructurePlacementType<MegaPlacement> placementType() {
		return () -> MegaPlacement.CODEC;
	}
}
