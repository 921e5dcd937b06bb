package dev.dorbetro.realmcontrol.testing;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

/** Issue 9's setup: builds scanned into projects, structures published in a world's data pack, the controller. */
public final class Jobs9World {
    /** A two-block-high template: stone at 0,0,0 and 0,1,0, a chest at 1,0,0. */
    public static final List<int[]> WELL =
            List.of(new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 1}, new int[] {0, 1, 0, 0});

    private Jobs9World() {
    }

    /** Selects the region between two corners with the client's requests. */
    public static void select(BlockPos a, BlockPos b) {
        // Sends SET_A then SET_B with no tick; the caller ticks before relying on the selection.
        StructureEditorNetwork.selectionAction(SelectionStore.Action.SET_A, a, 0, 0);
        StructureEditorNetwork.selectionAction(SelectionStore.Action.SET_B, b, 0, 0);
    }

    /** Builds a 3 x 2 x 2 hut (a plank floor, glass on it at x + 1, z) at x, 65, z and scans it as the project id. */
    public static void hut(Game game, String id, int x, int z) {
        var level = game.host().server().overworld();
        for (int i = 0; i < 6; i++) {
            // i % 3 and i / 3 lay six planks over x to x + 2 and z to z + 1.
            level.setBlock(new BlockPos(x + i % 3, 65, z + i / 3), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(x + 1, 66, z), Blocks.GLASS.defaultBlockState(), 3);
        // Inclusive corners: 3 blocks in x, y 65 to 66, 2 in z.
        select(new BlockPos(x, 65, z), new BlockPos(x + 2, 66, z + 1));
        StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.CREATE, id, id);
        game.until(() -> ProjectStore.exists(id) && !ScanService.busy(id), 2000);
    }

    /**
     * Writes a small published structure into {@code <world>/datapacks/test} as Publisher writes it: its template
     * (size, palette, blocks {x, y, z, palette index}), start pool, jigsaw definition and biome tag (a biome id or
     * ids), and with a spacing above 1 a random-spread set.
     */
    public static void publish(Path world, String id, String biomes, int[] size, List<String> palette,
                               List<int[]> blocks, int spacing) {
        Identifier key = Identifier.parse(id);
        Templates.write(world, key, size, palette, blocks);
        // The biomes field points at the has_structure tag that definition writes beside it.
        definition(world, id, biomes, """
                {"type": "minecraft:jigsaw", "biomes": "#%s", "step": "surface_structures", "spawn_overrides": {},
                 "terrain_adaptation": "none", "start_pool": "%s/start", "size": 1, "start_height": {"absolute": 1},
                 "project_start_to_heightmap": "WORLD_SURFACE_WG", "max_distance_from_center": 80,
                 "use_expansion_hack": false}""".formatted(tag(key), id));
        // The start pool's one element places the template written above under the same id.
        write(world, key, "worldgen/template_pool/" + key.getPath() + "/start.json", """
                {"fallback": "minecraft:empty", "elements": [{"weight": 1, "element": {
                 "element_type": "minecraft:single_pool_element", "location": "%s", "projection": "rigid",
                 "processors": "minecraft:empty"}}]}"""
                .formatted(id));
        // A spacing of 1 or less writes no structure set; separation is spacing - 1, so spacing 4
        // gives 3 and separation stays below spacing, as random_spread requires.
        if (spacing > 1) {
            write(world, key, "worldgen/structure_set/" + key.getPath() + ".json", """
                    {"structures": [{"structure": "%s", "weight": 1}], "placement": {"type": "minecraft:random_spread",
                     "spacing": %d, "separation": %d, "salt": 7}}""".formatted(id, spacing, spacing - 1));
        }
    }

    /** Writes a published mega structure definition of 64 x 8 x 64 blocks (tiles not written) and its biome tag. */
    public static void mega(Path world, String id) {
        // Only the definition and tag are written; tiles stays the id with no tile files.
        definition(world, id, "minecraft:plains", """
                {"type": "realmcontrol:mega", "biomes": "#%s", "step": "surface_structures", "spawn_overrides": {},
                 "terrain_adaptation": "none", "tiles": "%s", "size": [64, 8, 64], "absent": [], "height": "absolute",
                 "offset": 70, "embed": 0, "foundation": "fill", "foundation_block": "minecraft:sand",
                 "suppress_other_structures": false}""".formatted(tag(Identifier.parse(id)), id));
    }

    /** Gives the player a controller and holds it on the client too, as the inventory sync would. */
    public static void holdController(Game game) {
        game.command("/kt structure wand");
        KineticClientRuntime.localPlayer().getInventory().setItem(0, game.host().player().getInventory().getItem(0));
    }

    /** Ctrl+right-click with the controller at what the crosshair is on. */
    public static void ctrlUse() {
        // Ctrl is held only around the one event, and no tick runs here, unlike the presses in
        // Jobs6World.
        KineticClientRuntime.setControlModifierDown(true);
        KineticClientEvents.fireInteraction(new KineticClientEvents.InteractionKeyContext(true, false));
        KineticClientRuntime.setControlModifierDown(false);
    }

    private static String tag(Identifier key) {
        // "realmcontrol:hut" gives "realmcontrol:has_structure/hut".
        return key.getNamespace() + ":has_structure/" + key.getPath();
    }

    private static void definition(Path world, String id, String biomes, String json) {
        Identifier key = Identifier.parse(id);
        write(world, key, "worldgen/structure/" + key.getPath() + ".json", json);
        write(world, key, "tags/worldgen/biome/has_structure/" + key.getPath() + ".json",
                "{\"replace\": false, \"values\": [\"" + biomes.replace(",", "\", \"") + "\"]}");
    }

    private static void write(Path world, Identifier key, String path, String text) {
        // Every file goes under the key's namespace in the test pack.
        Path file = world.resolve("datapacks/test/data").resolve(key.getNamespace()).resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
