/*
 * Builds a bare server over a temporary folder, writes two templates and places them directly. It
 * checks that TemplateMissingTracker counts unknown block ids only between startRecording and
 * stopRecording, and once per template. The odd template names an unknown block, while the plain
 * one names only stone.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.dorbetro.realmcontrol.testing.Templates;
import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The template mixin records, at load, the blocks a template names that the server lacks, and, at placement, the template. */
@ExtendWith(Woven.class)
class TemplateMissingTrackerTest {

    @Test
    void unknownBlocksOfTemplatesPlacedWhileRecordingAreCounted(@TempDir Path dir) {
        MinecraftServer server = new MinecraftServer(dir, 1);
        Identifier odd = Identifier.parse("realmcontrol:odd");
        Identifier plain = Identifier.parse("realmcontrol:plain");
        // Two of the three block entries use palette index 1, the unknown block, which gives the
        // expected count of 2.
        Templates.write(dir, odd, new int[] {3, 1, 1}, List.of("minecraft:stone", "realmcontrol:no_such_block"),
                List.of(new int[] {0, 0, 0, 1}, new int[] {1, 0, 0, 0}, new int[] {2, 0, 0, 1}));
        Templates.write(dir, plain, new int[] {1, 1, 1}, List.of("minecraft:stone"), List.<int[]>of(new int[] {0, 0, 0, 0}));
        StructureTemplate oddTemplate = server.getStructureManager().get(odd).orElseThrow();
        StructureTemplate plainTemplate = server.getStructureManager().get(plain).orElseThrow();
        BlockPos at = new BlockPos(0, 70, 0);

        place(server, oddTemplate, at);
        // Nothing is counted for a placement before recording starts, and stopping without a start
        // returns an empty map.
        assertEquals(Map.of(), TemplateMissingTracker.stopRecording());

        TemplateMissingTracker.startRecording();
        place(server, oddTemplate, at);
        // The same template placed again one block higher adds nothing.
        place(server, oddTemplate, at.offset(0, 1, 0));
        // The plain template has no unknown blocks and leaves the counts unchanged.
        place(server, plainTemplate, at);
        // Counted once per template, however often it is placed.
        assertEquals(Map.of("realmcontrol:no_such_block", 2L), TemplateMissingTracker.stopRecording());
    }

    private static void place(MinecraftServer server, StructureTemplate template, BlockPos at) {
        // Places in the overworld with default settings, a random seeded with 0 and
        // Block.UPDATE_CLIENTS, passing at for both positions.
        template.placeInWorld(server.overworld(), at, at, new StructurePlaceSettings(), RandomSource.create(0), Block.UPDATE_CLIENTS);
    }
}
