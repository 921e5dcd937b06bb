/*
 * When a player holding the controller clicks a block or a non-player entity, inspect finds what
 * the click belongs to and opens the structure editor focused on it. It tries three sources in
 * order: a draft already placed at that spot, a mega-structure tile project, and otherwise a new
 * project scanned from the vanilla structure's bounding box or the player's selection. The scan's
 * callback records the placed draft and opens the editor once the project loads. Opening turns the
 * clicked position into project-local coordinates and picks a focus key (entity marker, container,
 * spawner or plain block). That key is sent with the project list and markers.
 */
package dev.dorbetro.realmcontrol.structure.network;

import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.mega.MegaLayout;
import dev.dorbetro.realmcontrol.structure.mega.MegaPlacement;
import dev.dorbetro.realmcontrol.structure.mega.MegaStructure;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.PlacedDrafts;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Resolves a clicked block against the structure start set and routes it into one editor. */
final class WorldStructureInspector {

    private WorldStructureInspector() {
    }

    /** A project id derived from the source that no existing project or running scan uses. */
    static String newId(String base) {
        // ':' and '/' become '_' so the source fits as a single path; for example
        // "minecraft:village/plains" becomes "realmcontrol_edits:minecraft_village_plains".
        String clean = base.replace(':', '_').replace('/', '_');
        // Only the first 96 characters of the cleaned source are kept, which bounds the root's
        // length.
        String root = "realmcontrol_edits:"
                + clean.substring(0, Math.min(clean.length(), 96));
        String id = root;
        // Suffixes start at 2, so if the root is taken the next tries are root_2, root_3 and so
        // on. The loop stops at the first id that no stored project uses and no running scan is
        // busy with.
        for (int index = 2; ProjectStore.exists(id) || ScanService.busy(id); index++) {
            id = root + "_" + index;
        }
        return id;
    }

    /**
     * A negative entityId means a block click; any other value names the clicked entity.
     */
    static void inspect(ServerPlayer player, BlockPos position, int entityId) {
        ServerLevel level = player.level();
        // The controller counts in either hand; without it the click is ignored silently.
        if (!player.getMainHandItem().is(StructureEditorModule.CONTROLLER.get())
                && !player.getOffhandItem().is(StructureEditorModule.CONTROLLER.get())) {
            return;
        }
        Entity entity = entityId < 0 ? null : level.getEntity(entityId);
        // An entity click whose entity is gone, or is a player, is ignored without a message.
        if (entityId >= 0 && (entity == null || entity instanceof Player)) {
            return;
        }
        BlockPos anchor = entity == null ? position : entity.blockPosition();
        // 514 * 514 = 264196 squared blocks is the reach limit from the player; the anchor's chunk
        // must also be loaded.
        if (anchor.distToCenterSqr(player.position()) > 514.0 * 514.0 || !level.hasChunkAt(anchor)) {
            return;
        }
        // A draft already placed here takes priority over any structure or selection.
        PlacedDrafts.Instance placed = PlacedDrafts.at(level, anchor);
        if (placed != null) {
            open(player, placed.id(), placed.min(), anchor, entity);
            return;
        }
        List<StructureStart> starts = level.structureManager()
                .startsForStructure(ChunkPos.containing(anchor), start -> true);
        // Among valid starts whose box contains the anchor, starts with a piece that contains the
        // anchor sort first, because noneMatch gives false for them and false sorts before true.
        // Ties go to the smallest box volume. For example, a box where the anchor sits inside a
        // piece beats a larger box where it only falls in a gap.
        StructureStart start = starts.stream()
                .filter(candidate -> candidate.isValid() && candidate.getBoundingBox().isInside(anchor))
                .min(Comparator
                        .<StructureStart, Boolean>comparing(candidate -> candidate.getPieces().stream()
                                .noneMatch(piece -> piece.getBoundingBox().isInside(anchor)))
                        .thenComparingLong(candidate -> box(candidate.getBoundingBox()).volume()))
                .orElse(null);
        // If openMega returns false, control falls through; a mega start then takes the selection
        // branch below, not its own bounding box.
        if (start != null && start.getStructure() instanceof MegaStructure mega
                && openMega(player, mega, start, anchor, entity)) {
            return;
        }
        String structure = "";
        Selection.Box source;
        if (start != null && !(start.getStructure() instanceof MegaStructure)) {
            source = box(start.getBoundingBox());
            Identifier id = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure());
            if (id != null) {
                structure = id.toString();
            }
        } else {
            // Without a structure, the player's selection must contain the anchor; otherwise a
            // failure message is sent and nothing is scanned.
            source = SelectionStore.get(player).region();
            if (source == null || !source.contains(anchor.getX(), anchor.getY(), anchor.getZ())) {
                StructureEditorNetwork.result(player, KineticI18n.translatable(
                        "msg.realmcontrol.structure.inspect.selection"), false);
                return;
            }
        }
        // The id is built from "selection" when no structure key is known.
        String id = newId(structure.isEmpty() ? "selection" : structure);
        BlockPos min = source.min();
        // Only the UUID is kept because the scan finishes later. The entity is looked up again in
        // the callback and may be null by then, which makes open treat the click as a block click.
        UUID focusedEntity = entity == null ? null : entity.getUUID();
        ScanService.start(
                player, id, structure.isEmpty() ? id : structure, level, source, List.of(), structure,
                ready -> {
                    StructureProject project = ProjectStore.load(id);
                    if (project == null) {
                        return;
                    }
                    // The draft is recorded even if the player has since changed level; the editor
                    // only opens while the player given to the callback is still in the same
                    // level.
                    PlacedDrafts.record(level, project, min);
                    if (ready.level() != level) {
                        return;
                    }
                    open(ready, id, min, anchor,
                            focusedEntity == null ? null : level.getEntity(focusedEntity));
                });
    }

    /**
     * Opens the mega tile project at the clicked position. False when the click maps to no
     * tile, leaving the fallback region path in charge.
     */
    private static boolean openMega(ServerPlayer player, MegaStructure mega,
            StructureStart start, BlockPos anchor, @Nullable Entity entity) {
        ServerLevel level = player.level();
        // The tile project is stored under mega.tiles as a string and must match the layout size
        // on all three axes.
        StructureProject project = ProjectStore.load(mega.tiles.toString());
        if (project == null || project.size[0] != mega.layout.sizeX
                || project.size[1] != mega.layout.sizeY
                || project.size[2] != mega.layout.sizeZ) {
            return false;
        }
        var placement = mega.placement(level.registryAccess());
        // The placement is matched from the start's own chunk rather than the clicked column.
        ChunkPos slot = start.getChunkPos();
        MegaPlacement.Match match = placement == null ? null : placement.match(
                level.getSeed(), MegaLayout.chunkX(slot), MegaLayout.chunkZ(slot));
        if (match == null) {
            return false;
        }
        ServerChunkCache cache = level.getChunkSource();
        // The floor height and the anchor chunk's minimum X and Z form the tile origin, and
        // layout.local maps the clicked block into tile space with the matched rotation.
        int floor = mega.bottom(cache.getGenerator(), level,
                cache.randomState(), match.anchor(), match.rotation());
        BlockPos span = new BlockPos(match.anchor().getMinBlockX(), floor,
                match.anchor().getMinBlockZ());
        BlockPos structureLocal = mega.layout.local(span, match.rotation(), anchor);
        // Each local coordinate must lie in 0 to size - 1 on its axis.
        if (structureLocal.getX() < 0 || structureLocal.getX() >= project.size[0]
                || structureLocal.getY() < 0 || structureLocal.getY() >= project.size[1]
                || structureLocal.getZ() < 0 || structureLocal.getZ() >= project.size[2]) {
            return false; // outside the tile's bounds
        }
        // No world minimum is passed for a tile, so openAt skips its position-based entity lookup.
        openAt(player, project.id, structureLocal, entity, null);
        return true;
    }

    private static Selection.Box box(BoundingBox source) {
        return new Selection.Box(
                new BlockPos(source.minX(), source.minY(), source.minZ()),
                new BlockPos(source.maxX(), source.maxY(), source.maxZ()));
    }

    private static void open(ServerPlayer player, String id, BlockPos min, BlockPos clicked, @Nullable Entity entity) {
        // For example, clicked (105, 64, 210) minus min (100, 60, 200) gives local (5, 4, 10).
        openAt(player, id, clicked.subtract(min), entity, min);
    }

    private static void openAt(ServerPlayer player, String id, BlockPos local, @Nullable Entity entity,
            @Nullable BlockPos min) {
        Markers markers = ProjectStore.markers(id);
        int x = local.getX();
        int y = local.getY();
        int z = local.getZ();
        // The local point is written as "x,y,z", for example "5,4,10", and used in the container,
        // spawner and block focus keys.
        String point = x + "," + y + "," + z;
        String focus;
        if (entity != null) {
            String type = BuiltInRegistries.ENTITY_TYPE
                    .getKey(entity.getType()).toString();
            // First try: a marker recorded with this entity's UUID.
            Markers.EntityMark marker = markers.entities.stream()
                    .filter(entry -> entity.getUUID().toString().equals(entry.sourceUuid)).findFirst().orElse(null);
            // Second try, only when a world minimum is known: the markers' own lookup by type and
            // the entity's exact position relative to that minimum.
            if (marker == null && min != null) {
                marker = markers.entity(type, entity.getX() - min.getX(), entity.getY() - min.getY(),
                        entity.getZ() - min.getZ());
            }
            if (marker == null) {
                // Fall back to a marker of the same type in the clicked block, only when
                // exactly one matches.
                List<Markers.EntityMark> candidates = markers.entities.stream()
                        .filter(entry -> entry.type.equals(type)
                                && Math.floor(entry.x) == x && Math.floor(entry.y) == y && Math.floor(entry.z) == z)
                        .limit(2).toList();
                if (candidates.size() == 1) {
                    marker = candidates.get(0);
                }
            }
            // With no marker found, the editor focuses on the entities list as a whole.
            focus = marker == null ? "entities" : marker.key();
        } else if (markers.container(x, y, z) != null) {
            focus = "c:" + point;
        } else if (markers.spawner(x, y, z) != null) {
            focus = "s:" + point;
        } else {
            focus = "block:" + point;
        }
        // The project list is sent before the markers that carry the focus key.
        StructureEditorNetwork.sendProjects(player, id, true);
        StructureEditorNetwork.sendMarkers(player, id, focus, true);
    }
}
