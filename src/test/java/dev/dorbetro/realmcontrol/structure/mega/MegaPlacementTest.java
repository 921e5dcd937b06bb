/*
 * Checks where mega buildings are anchored, how a group's chunk is matched back to its anchor, and
 * that a suppressing building keeps another structure out of chunks it covers. The first test
 * calls MegaPlacement directly with seed 7 over 25 regions of 64 chunks. The second registers a
 * marker structure for every plains chunk beside a mega building in a MegaWorld and reads
 * structure starts at STRUCTURE_STARTS. The marker's piece places nothing, so only its start shows
 * whether it was allowed.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement.FrequencyReductionMethod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Where mega buildings go, and how a covering building keeps other structures out of its chunks. */
@ExtendWith(Woven.class)
class MegaPlacementTest {

    @Test
    void anchorsAndGroupsFollowTheSeedAndKeepTheSeparation() {
        // Frequency 1, salt 99, spacing 64 and separation 24 chunks, for a 600 by 600 block
        // building; with takes frequency, salt, spacing and separation in that order.
        MegaPlacement placement = new MegaPlacement(Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1F, 99, Optional.empty(),
                64, 24, List.of(600, 600));
        MegaPlacement again = placement.with(1F, 99, 64, 24);
        MegaPlacement never = placement.with(0F, 99, 64, 24);
        // A structure state with seed 7, an empty biome source and an empty set registry, for the
        // isStructureChunk calls below.
        ChunkGeneratorStructureState state = ChunkGeneratorStructureState.createForNormal(new RandomState(), 7,
                new BiomeSource(Set.of()), new Registry<>(Registries.STRUCTURE_SET));
        // A 600-block building has 3 x 3 groups, each starting in its own chunk, 16 chunks apart.
        assertEquals(9, placement.layout().groups().size());
        boolean seedMatters = false;
        for (int region = 0; region < 25; region++) {
            // rx and rz run from -2 to 2, each region spanning 64 chunks.
            int rx = region % 5 - 2;
            int rz = region / 5 - 2;
            ChunkPos anchor = placement.getPotentialStructureChunk(7, rx * 64, rz * 64);
            // Another chunk of the same region, 63 and 5 chunks in, gives the same anchor.
            assertEquals(anchor, again.getPotentialStructureChunk(7, rx * 64 + 63, rz * 64 + 5));
            // seedMatters becomes true once seed 8 moves the anchor of any region.
            seedMatters |= !anchor.equals(placement.getPotentialStructureChunk(8, rx * 64, rz * 64));
            // The anchor falls within the first 64 - 24 = 40 chunks of its region on each axis.
            assertTrue(Math.floorMod(anchor.x(), 64) < 64 - 24 && Math.floorMod(anchor.z(), 64) < 64 - 24, anchor::toString);
            Rotation rotation = MegaLayout.rotation(7, anchor.x(), anchor.z());
            for (int[] group : placement.layout().groups()) {
                BlockPos offset = MegaLayout.groupOffset(rotation, group[0], group[1]);
                int x = anchor.x() + offset.getX();
                int z = anchor.z() + offset.getZ();
                // match from any group's chunk gives back the anchor, the rotation and the group's
                // indices.
                assertEquals(new MegaPlacement.Match(anchor, rotation, group[0], group[1]), again.match(7, x, z));
                assertTrue(placement.isStructureChunk(state, x, z));
                // With frequency 0 no group chunk counts as a structure chunk.
                assertFalse(never.isStructureChunk(state, x, z));
            }
            // 8 chunks east of the anchor lies between groups 16 apart, so nothing matches.
            assertNull(placement.match(7, anchor.x() + 8, anchor.z()));
        }
        assertTrue(seedMatters);
        // Salt 100 instead of 99 moves the anchor of region 0,0.
        assertNotEquals(placement.getPotentialStructureChunk(7, 0, 0),
                placement.with(1F, 100, 64, 24).getPotentialStructureChunk(7, 0, 0));
    }

    /** A structure in every chunk of the plains, with a piece that places nothing. */
    private static final class Marker extends Structure {
        Marker(Holder<Biome> plains) {
            super(new StructureSettings(HolderSet.direct(List.of(plains)), "surface_structures", "none"));
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            // The start is the chunk's minimum corner at y 65, and its only piece has no template
            // and a one-block box.
            BlockPos at = new BlockPos(context.chunkPos().getMinBlockX(), 65, context.chunkPos().getMinBlockZ());
            return Optional.of(new GenerationStub(at, builder -> builder.addPiece(
                    new MegaTilePiece(null, at, Rotation.NONE, new BoundingBox(at), "none", ""))));
        }

        @Override
        public StructureType<?> type() {
            return () -> null;
        }
    }

    @Test
    void coveringBuildingKeepsOtherStructuresOutOnlyWhenSuppressing(@TempDir Path dir) {
        for (boolean suppress : new boolean[] {true, false}) {
            // Each suppression value gets its own world folder, with seed 5.
            MegaWorld world = new MegaWorld(dir.resolve(String.valueOf(suppress)), 5);
            JsonObject structure = MegaWorld.structure();
            structure.addProperty("suppress_other_structures", suppress);
            structure.addProperty("height", "surface");
            structure.addProperty("embed", 3);
            structure.addProperty("offset", 1);
            JsonObject set = MegaWorld.set();
            set.getAsJsonObject("placement").addProperty("spacing", 200);
            MegaStructure mega = world.add(structure, set);
            Identifier id = Identifier.parse("realmcontrol:marker");
            Marker marker = new Marker(world.server.registryAccess().lookupOrThrow(Registries.BIOME)
                    .get(Identifier.parse("plains")).orElseThrow());
            Holder<Structure> holder = world.server.registryAccess().lookupOrThrow(Registries.STRUCTURE).add(id, marker);
            // Spacing 1, separation 0 and frequency 1 make every chunk a candidate for the marker.
            world.server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).add(id, new StructureSet(
                    List.of(new StructureSet.StructureSelectionEntry(holder, 1)), new RandomSpreadStructurePlacement(
                            Vec3i.ZERO, FrequencyReductionMethod.DEFAULT, 1F, 7, Optional.empty(), 1, 0, RandomSpreadType.LINEAR)));

            ChunkPos anchor = world.anchor(mega);
            // The marker has a start in this chunk only when the building does not suppress.
            assertEquals(!suppress, world.level.getChunk(anchor.x() + 1, anchor.z() - 1, ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(marker) != null);
            // The surface is at 65, so the bottom is 65 - 3 + 1.
            assertEquals(63, world.level.getChunk(anchor.x(), anchor.z(), ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(mega).getBoundingBox().minY());
            // 30 chunks east or west of the anchor, the marker starts whether or not the building
            // suppresses.
            int away = anchor.x() < 100 ? 30 : -30;
            assertNotNull(world.level.getChunk(anchor.x() + away, anchor.z(), ChunkStatus.STRUCTURE_STARTS)
                    .getStartForStructure(marker));
            // The coverage is closed once the chunk's structures are done.
            assertFalse(MegaCoverage.skip(marker));
        }
    }
}
