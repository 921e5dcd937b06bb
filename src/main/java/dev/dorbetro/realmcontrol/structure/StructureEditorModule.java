/*
 * Wires the structure editor in when the module is constructed. It first registers the controller
 * item, the editor's custom types, both network channels and the command. It then hooks the server
 * lifecycle: selections are loaded when the server starts, sent to a player on login and on a
 * dimension change, and saved when the server stops, after the scan, import and test-placement
 * work has been halted. Scans and test placements advance at the end of each server tick. Client
 * input and rendering are installed only through the platform's client branch.
 */
package dev.dorbetro.realmcontrol.structure;

import dev.dorbetro.kineticcore.api.event.KineticEventPriority;
import dev.dorbetro.kineticcore.api.registry.KineticItems;
import dev.dorbetro.kineticcore.api.registry.KineticRegistryHandle;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.runtime.KineticCreativeTabs;
import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.server.event.KineticServerEvents;
import dev.dorbetro.realmcontrol.structure.client.ControllerClient;
import dev.dorbetro.realmcontrol.structure.command.StructureCommand;
import dev.dorbetro.realmcontrol.structure.mega.MegaTypes;
import dev.dorbetro.realmcontrol.structure.network.BlockEditNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.publish.TestPlacement;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureImportService;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

/**
 * Sets up the structure editor: the {@link #CONTROLLER Structure Controller}
 * item, its networking, the command, the server lifecycle hooks and the client
 * side. Editing is gated through {@link #allowed}.
 */
public final class StructureEditorModule {
    public static final String MODID = "realmcontrol";

    /** The Structure Controller item. */
    public static final KineticRegistryHandle<Item> CONTROLLER = KineticItems.register(
            KineticResourceIds.of(MODID, "structure_controller"),
            () -> new Item(controllerProperties()));

    public StructureEditorModule() {
        MegaTypes.install();
        StructureEditorNetwork.register();
        BlockEditNetwork.register();
        StructureCommand.install();

        // The controller is offered in two creative tabs, Tools and Utilities and the operator
        // blocks tab. Every other tab's contents are left unchanged.
        KineticCreativeTabs.onBuildContents(ctx -> {
            if (ctx.tabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)
                    || ctx.tabKey().equals(CreativeModeTabs.OP_BLOCKS)) {
                ctx.accept(CONTROLLER.get());
            }
        });

        // ---- server lifecycle -------------------------------------------------
        KineticServerEvents.onStarted(KineticEventPriority.NORMAL, SelectionStore::load);
        KineticServerEvents.onStopping(KineticEventPriority.NORMAL, server -> {
            // Stop the running work before the selections are saved.
            ScanService.stop(server);
            StructureImportService.stop(server);
            TestPlacement.stop(server);
            SelectionStore.save(server);
        });
        // Both tick hooks run in the END phase, so scanning and test placement each advance once
        // per server tick.
        KineticServerEvents.onTick(KineticEventPriority.NORMAL,
                KineticServerEvents.TickPhase.END, ScanService::tick);
        KineticServerEvents.onTick(KineticEventPriority.NORMAL,
                KineticServerEvents.TickPhase.END, TestPlacement::tick);
        KineticServerEvents.onPlayerLogin(KineticEventPriority.NORMAL, SelectionStore::sync);
        // A dimension change re-sends the player's selection just as login does. The from and to
        // dimensions are ignored.
        KineticServerEvents.onPlayerChangedDimension(KineticEventPriority.NORMAL,
                (player, from, to) -> SelectionStore.sync(player));

        // ControllerClient::install is passed inside a supplier, so that class is reached only
        // when the platform runs the client branch.
        KineticPlatform.runOnClient(() -> ControllerClient::install);
    }

    /**
     * Limits the stack size to one and sets the item id on the properties, using the same
     * namespace and path the item is registered under.
     */
    private static Item.Properties controllerProperties() {
        var properties = new Item.Properties().stacksTo(1);
        properties.setId(ResourceKey.create(Registries.ITEM,
                KineticResourceIds.of(MODID, "structure_controller")));
        return properties;
    }

    /**
     * Whether the player may use the structure editor: requires the
     * GAMEMASTERS permission level.
     */
    public static boolean allowed(ServerPlayer player) {
        return player.permissions().hasPermission(
                new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS));
    }
}
