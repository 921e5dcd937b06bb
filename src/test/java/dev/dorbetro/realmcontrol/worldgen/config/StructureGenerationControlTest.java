/*
 * Publishes two one-block structures into a temporary world and asks StructureGenerationControl
 * which dimensions each can generate in on the running server. One structure's biome list names an
 * End biome and an Overworld biome, and the other names a Nether biome. Unknown ids and text that
 * is not an identifier both give an empty list rather than an error.
 */
package dev.dorbetro.realmcontrol.worldgen.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dorbetro.realmcontrol.testing.Game;
import dev.dorbetro.realmcontrol.testing.Jobs9World;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The dimensions a registered structure can generate in follow its biomes. */
@ExtendWith(Woven.class)
class StructureGenerationControlTest {
    @Test
    void dimensionsAreThoseWhoseGeneratorsPlaceOneOfItsBiomes(@TempDir Path dir) {
        Path world = dir.resolve("world");
        List<String> palette = List.of("minecraft:stone");
        List<int[]> stone = List.<int[]>of(new int[] {0, 0, 0, 0});
        int[] size = {1, 1, 1};
        // Biomes are given as one comma-separated list. the_end comes first here, yet the result
        // starts with the overworld, so the order follows the server's levels and not this list.
        Jobs9World.publish(world, "realmcontrol:both", "minecraft:the_end,minecraft:plains", size, palette, stone, 0);
        Jobs9World.publish(world, "realmcontrol:hot", "minecraft:nether_wastes", size, palette, stone, 0);
        try (Game game = Game.start(dir, PermissionLevel.GAMEMASTERS)) {
            var server = game.host().server();
            // In the server's level order, each dimension once.
            assertEquals(List.of("minecraft:overworld", "minecraft:the_end"),
                    StructureGenerationControl.getStructureDimensions(server, "realmcontrol:both"));
            assertEquals(List.of("minecraft:the_nether"),
                    StructureGenerationControl.getStructureDimensions(server, "realmcontrol:hot"));
            assertEquals(List.of(), StructureGenerationControl.getStructureDimensions(server, "realmcontrol:unknown"));
            assertEquals(List.of(), StructureGenerationControl.getStructureDimensions(server, "Not An Id"));
        }
    }
}
