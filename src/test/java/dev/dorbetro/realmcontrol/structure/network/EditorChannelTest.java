/*
 * Checks the server's answers to editor requests by calling StructureEditorNetwork as the client
 * would, ticking the host and reading the toast the reply leaves. Tests at gamemaster level first
 * scan the Jobs7World project so that ID names a real project, then compare each toast and what
 * reached disk or the project store. The moderator test makes no scan and expects one refusal per
 * request with no loot table written.
 */
package dev.dorbetro.realmcontrol.structure.network;

import static dev.dorbetro.realmcontrol.testing.Jobs7World.ID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.publish.LootTables;
import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs7World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The editor channel's server rules for tables, saved markers and entity edits, as a client sends them. */
@ExtendWith(Woven.class)
class EditorChannelTest {
    /**
     * Ticks the host twice before reading the newest toast; if no toast arrived at all, getLast
     * throws NoSuchElementException.
     */
    private static String answer(Game game) {
        game.host().tick(2);
        return game.toasts().getLast();
    }

    @Test
    void createTableWritesTheTableAndRefusesBadRequests(@TempDir Path dir) throws Exception {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            // Project position passed as the container to read; the last request uses 1, 1, 1,
            // which holds none.
            int[] chest = {2, 1, 2};
            // Padding and capitals are stripped: the reply and the table list both use
            // realmcontrol:chests/made.
            StructureEditorNetwork.createTable(ID, " Realmcontrol:Chests/Made ", LootTables.Kind.ITEMS, "", chest);
            assertEquals("Created loot table realmcontrol:chests/made.", answer(game));
            assertTrue(EditorClient.lootTables().contains("realmcontrol:chests/made"));
            assertTrue(Files.readString(LootTables.packFile(Identifier.parse("realmcontrol:chests/made")))
                    .contains("\"name\": \"minecraft:bread\""));
            // The same id is refused even with the EMPTY kind.
            StructureEditorNetwork.createTable(ID, "realmcontrol:chests/made", LootTables.Kind.EMPTY, "", chest);
            assertEquals("A loot table with the id realmcontrol:chests/made already exists.", answer(game));
            // An id with a space does not parse.
            StructureEditorNetwork.createTable(ID, "no id", LootTables.Kind.EMPTY, "", chest);
            assertEquals("Invalid loot table id: no id", answer(game));
            // COPY needs its source table to exist.
            StructureEditorNetwork.createTable(ID, "realmcontrol:chests/copy", LootTables.Kind.COPY,
                    "realmcontrol:chests/none", chest);
            assertEquals("Source loot table not found: realmcontrol:chests/none", answer(game));
            StructureEditorNetwork.createTable(ID, "realmcontrol:chests/air", LootTables.Kind.ITEMS, "", new int[] {1, 1, 1});
            assertEquals("Could not read : no container", answer(game));
            // Only the first request wrote a table; each refused one left none behind.
            assertEquals(List.of("realmcontrol:chests/made"), LootTables.ids(game.host().server()));
        }
    }

    @Test
    void savedMarkersKeepOnlyWhatTheRulesAllow(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            Markers edit = ProjectStore.markers(ID);
            // Stored as realmcontrol:chests/a, the value the second save keeps.
            edit.container(2, 1, 2).table = " Realmcontrol:Chests/A ";
            StructureEditorNetwork.saveMarkers(ID, edit);
            assertEquals("Saved Jobs Seven.", answer(game));
            edit = ProjectStore.markers(ID);
            // The second save mixes allowed and refused edits: a bad table id, a blank added
            // container, a custom spawner, a dropped pig with broken data, cow data with a name
            // and an entity type switched off.
            edit.container(2, 1, 2).table = "not an id";
            Markers.Container added = new Markers.Container();
            edit.containers.add(added);
            Markers.Spawner spawner = edit.spawners.getFirst();
            spawner.mode = "custom";
            spawner.mobs = List.of(new Markers.Mob("minecraft:cow", 3));
            spawner.minDelay = 10;
            Markers.EntityMark pig = edit.entityByKey("e:minecraft:pig@3.5,1.0,5.5");
            pig.keep = false;
            pig.data = "{oops";
            edit.entityByKey("e:minecraft:cow@5.5,1.0,2.5").data = "{CustomName:\"Daisy\"}";
            edit.entityTypes.put("minecraft:cow", false);
            StructureEditorNetwork.saveMarkers(ID, edit);
            assertEquals("Saved Jobs Seven.", answer(game));
            Markers kept = ProjectStore.markers(ID);
            // The blank container is dropped, and the bad id leaves the earlier table in place.
            assertEquals(List.of(1, "realmcontrol:chests/a"), List.of(kept.containers.size(), kept.containers.getFirst().table));
            assertEquals(List.of("custom", 10, 3), List.of(kept.spawners.getFirst().mode, kept.spawners.getFirst().minDelay,
                    kept.spawners.getFirst().mobs.getFirst().weight()));
            pig = kept.entityByKey("e:minecraft:pig@3.5,1.0,5.5");
            // The pig keeps its keep flag, but its unparsable data is cleared to null while the
            // cow's valid data survives.
            assertEquals(false, pig.keep);
            assertNull(pig.data);
            assertEquals("{CustomName:\"Daisy\"}", kept.entityByKey("e:minecraft:cow@5.5,1.0,2.5").data);
            assertEquals(Map.of("minecraft:cow", false), kept.entityTypes);
            // A save naming a project that does not exist is refused with its id in the message.
            StructureEditorNetwork.saveMarkers("realmcontrol:gone", edit);
            assertEquals("Unknown project: realmcontrol:gone", answer(game));
        }
    }

    @Test
    void entityEditProblemsComeBackAsTheirMessages(@TempDir Path dir) {
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            Jobs7World.scan(game);
            String pig = "e:minecraft:pig@3.5,1.0,5.5";
            // Same pig type at coordinates that no scanned entity has.
            StructureEditorNetwork.editEntity(ID, "e:minecraft:pig@1.0,1.0,1.0", "", null, "");
            assertEquals("This entity is no longer in the scanned project.", answer(game));
            StructureEditorNetwork.editEntity(ID, pig, "", null, "{Health:");
            assertEquals("The entity data is not valid.", answer(game));
            // A 70,000-character name pushes the data past the size limit.
            StructureEditorNetwork.editEntity(ID, pig, "", null, "{CustomName:\"" + "a".repeat(70_000) + "\"}");
            assertEquals("The entity data is too large.", answer(game));
        }
    }

    @Test
    void playersBelowGamemasterAreRefusedEveryEdit(@TempDir Path dir) {
        // MODERATORS is below the gamemaster level that the other tests use.
        try (Game game = Game.start(dir, PermissionLevel.MODERATORS)) {
            StructureProject project = new StructureProject();
            project.id = ID;
            StructureEditorNetwork.save(project, new Cutouts());
            StructureEditorNetwork.saveMarkers(ID, new Markers());
            StructureEditorNetwork.createTable(ID, "realmcontrol:chests/made", LootTables.Kind.EMPTY, "", new int[3]);
            StructureEditorNetwork.editEntity(ID, "e:minecraft:pig@3.5,1.0,5.5", "", null, "{}");
            StructureEditorNetwork.request(ProjectRequestPacket.Kind.IMPORT_CUTOUTS, ID, "");
            // Five requests, one pair of ticks: the list must hold exactly five refusal toasts,
            // one per request.
            game.host().tick(2);
            assertEquals(Collections.nCopies(5, "You don't have permission to use the structure editor."), game.toasts());
            assertTrue(LootTables.ids(game.host().server()).isEmpty());
        }
    }
}
