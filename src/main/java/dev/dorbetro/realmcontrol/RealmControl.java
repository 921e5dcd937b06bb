/*
 * Sets up the mod when the loader constructs it: creates the structure editor module, registers
 * the world-gen network, then hooks two server events at normal priority so preview state is torn
 * down when the server stops or a player changes dimension.
 */
package dev.dorbetro.realmcontrol;

import dev.dorbetro.kineticcore.api.event.KineticEventPriority;
import dev.dorbetro.kineticcore.api.server.event.KineticServerEvents;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.worldgen.network.WorldGenNetwork;
import dev.dorbetro.realmcontrol.worldgen.preview.StructurePreviewService;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;

/** The mod's entry point, built by the loader: the structure editor and the structure previews. */
public final class RealmControl {
    public RealmControl() {
        new StructureEditorModule();
        WorldGenNetwork.register();
        KineticServerEvents.onStopped(KineticEventPriority.NORMAL, server -> {
            StructureThumbnailService.stop();
            StructurePreviewService.clear();
        });
        // Any dimension change calls this for the player, whatever the from and to levels are.
        KineticServerEvents.onPlayerChangedDimension(KineticEventPriority.NORMAL,
                (player, from, to) -> StructurePreviewService.leavePlacementWorld(player));
    }
}
