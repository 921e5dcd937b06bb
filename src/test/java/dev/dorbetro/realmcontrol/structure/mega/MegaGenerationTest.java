/*
 * Generates a two-tile mega tower from template files and checks every placed block, the
 * foundation beneath, the parts counted and whether nearby lakes and blobs may place. build writes
 * both tile templates and registers the structure with the given foundation, offset and
 * suppression. It then generates the tower and checks each template block through Built.at, which
 * maps layout positions to world positions for the anchor, bottom and rotation. Later checks cover
 * slicing the large tile into per-chunk palettes in every rotation, the template cache being reset
 * on server stop, and cache eviction by count, block budget and staleness.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.server.event.KineticServerEvents;
import dev.dorbetro.realmcontrol.testing.Templates;
import dev.dorbetro.realmcontrol.testing.Woven;
import dev.dorbetro.realmcontrol.worldgen.mixin.StructureTemplateAccessor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.BlockBlobFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.LakeFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** Generating the tower from tile templates, and the template cache. */
@ExtendWith(Woven.class)
class MegaGenerationTest {
    private static final Identifier BIG = Identifier.parse("realmcontrol:tower/t_0_0");
    private static final Identifier SMALL = Identifier.parse("realmcontrol:tower/t_1_0");
    /** Tile 0_0: an oak floor over the whole tile (1024 blocks, so it is sliced) and a glass pillar at 5, 7. */
    private static final List<int[]> BIG_BLOCKS = new ArrayList<>();
    /** Tile 1_0: a 4 x 4 stone floor and a floating glass block at 10, 2, 10. Tile 0_1 has no file. */
    private static final List<int[]> SMALL_BLOCKS = new ArrayList<>(List.of(new int[] {10, 2, 10, 1}));

    static {
        // i runs over the 32 × 32 cells of a tile, with x = i % 32 and z = i / 32. The fourth
        // value is the palette index, and 0 is the floor block.
        for (int i = 0; i < 32 * 32; i++) {
            BIG_BLOCKS.add(new int[] {i % 32, 0, i / 32, 0});
            // The small tile's floor takes only cells with x and z below 4, 16 blocks.
            if (i % 32 < 4 && i / 32 < 4) {
                SMALL_BLOCKS.add(new int[] {i % 32, 0, i / 32, 0});
            }
        }
        // Glass pillar at x 5, z 7 for y 1 to 3, palette index 1.
        for (int y = 1; y <= 3; y++) {
            BIG_BLOCKS.add(new int[] {5, y, 7, 1});
        }
    }

    /** A generated tower; {@link #at} reads the block at a layout position. */
    private record Built(MegaWorld world, MegaStructure mega, ChunkPos anchor, int bottom, Rotation rotation) {
        Block at(int x, int y, int z) {
            // layout.world turns a layout position into a world position for this anchor, bottom
            // and rotation, so checks read the same spot whatever the rotation.
            return world.level.getBlockState(mega.layout.world(anchor, bottom, rotation, x, y, z)).getBlock();
        }

        FeaturePlaceContext<BlockState> water(BlockPos origin) {
            // The context carries water as the feature's block state, for the lake and blob
            // feature checks.
            return new FeaturePlaceContext<>(world.level, origin, Blocks.WATER.defaultBlockState());
        }
    }

    private static Built build(Path dir, String foundation, int offset, Rotation rotation, boolean suppress) {
        // The world seed comes from seedFor for the requested rotation.
        MegaWorld world = new MegaWorld(dir, MegaWorld.seedFor(rotation));
        Templates.write(dir, BIG, new int[] {32, 4, 32}, List.of("minecraft:oak_planks", "minecraft:glass"), BIG_BLOCKS);
        Templates.write(dir, SMALL, new int[] {32, 4, 32}, List.of("minecraft:stone", "minecraft:glass"), SMALL_BLOCKS);
        JsonObject structure = MegaWorld.structure();
        structure.addProperty("foundation", foundation);
        structure.addProperty("offset", offset);
        structure.addProperty("suppress_other_structures", suppress);
        MegaStructure mega = world.add(structure, MegaWorld.set());
        // Stats are reset just before generating, so the counts read later cover this tower only.
        MegaStats.reset();
        world.generate(mega, offset, rotation);
        Built built = new Built(world, mega, world.anchor(mega), offset, rotation);
        for (int[] block : BIG_BLOCKS) {
            assertEquals(block[3] == 0 ? Blocks.OAK_PLANKS : Blocks.GLASS, built.at(block[0], block[1], block[2]));
        }
        for (int[] block : SMALL_BLOCKS) {
            // Tile 1_0 sits next along x, so its blocks are read 32 further.
            assertEquals(block[3] == 0 ? Blocks.STONE : Blocks.GLASS, built.at(32 + block[0], block[1], block[2]));
        }
        return built;
    }

    @Test
    void fillPlacesTilesFoundationAndSlicesAndKeepsFeaturesOut(@TempDir Path dir) {
        // Offset 70 puts the floor at y 70, above the ground surface at y 64.
        Built built = build(dir, "fill", 70, Rotation.NONE, true);
        // The floor stands on blocks, so sand fills down to the grass; the floating block gets none.
        for (int y = -5; y <= -1; y++) {
            assertEquals(Blocks.SAND, built.at(3, y, 3));
        }
        assertEquals(Blocks.GRASS_BLOCK, built.at(3, -6, 3));
        // Layout 42,-1,10 is under the floating glass (tile 1_0's 10,2,10 shifted by 32), outside
        // the 4 × 4 floor, so nothing fills there.
        assertEquals(Blocks.AIR, built.at(42, -1, 10));
        // The absent tile 1_1 and the missing tile 0_1 place nothing and are not counted: 2 tiles of 4 chunks.
        assertEquals(Blocks.AIR, built.at(37, 0, 37));
        assertEquals(Blocks.AIR, built.at(5, 0, 37));
        // A 32-block tile spans 2 × 2 chunks, so the 2 placed tiles make 8 parts.
        assertEquals(8, MegaStats.parts());
        assertTrue(MegaStats.slowestNanos() > 0 && MegaStats.slowestNanos() <= MegaStats.nanos());

        BoundingBox footprint = built.mega.layout.footprint(built.anchor, built.bottom, built.rotation);
        // A spot 5 blocks outside the footprint's minimum x edge, at surface height 65.
        BlockPos near = new BlockPos(footprint.minX() - 5, 65, footprint.minZ() + 10);
        // Next to a suppressing building the lake and blob features refuse to place, and the grass
        // below stays.
        assertFalse(new LakeFeature().place(built.water(near)));
        assertFalse(new BlockBlobFeature().place(built.water(near)));
        assertEquals(Blocks.GRASS_BLOCK, built.world.level.getBlockState(near.offset(0, -1, 0)).getBlock());
        // 300 blocks further out the lake places and leaves water one block down.
        assertTrue(new LakeFeature().place(built.water(near.offset(-300, 0, 0))));
        assertEquals(Blocks.WATER, built.world.level.getBlockState(near.offset(-300, -1, 0)).getBlock());

        StructureTemplateManager manager = built.world.server.getStructureManager();
        MegaTemplates.Entry big = MegaTemplates.get(manager, BIG);
        // The 17-block small tile gets no slices, and tile 0_1, which has no file, gives no entry.
        assertNull(MegaTemplates.get(manager, SMALL).slices());
        assertNull(MegaTemplates.get(manager, Identifier.parse("realmcontrol:tower/t_0_1")));
        // Each chunk of the turned tile gets a palette of exactly the blocks that land in it.
        StructureTemplate.Palette full = ((StructureTemplateAccessor) big.template()).realmcontrol_worldgen$palettes().getFirst();
        BlockPos origin = new BlockPos(0, 70, 0);
        for (Rotation rotation : Rotation.values()) {
            int placed = 0;
            for (int chunk = 0; chunk < 36; chunk++) {
                // The 6 × 6 chunk grid runs x and z from -48 to 47 around the origin, which covers
                // the 32-block tile turned any way.
                int x = chunk % 6 * 16 - 48;
                int z = chunk / 6 * 16 - 48;
                BoundingBox box = new BoundingBox(x, -64, z, x + 15, 319, z + 15);
                StructureTemplate.Palette part = big.slices().settings(origin, rotation, box, 32, 32)
                        .getRandomPalette(List.of(full), origin);
                // A chunk that gets the full palette back is skipped and adds nothing to the
                // count.
                if (part == full) {
                    continue;
                }
                for (StructureTemplate.StructureBlockInfo block : part.blocks()) {
                    // Each sliced block is turned around zero, moved to the origin, and must lie
                    // inside its chunk box.
                    BlockPos at = StructureTemplate.transform(block.pos(), Mirror.NONE, rotation, BlockPos.ZERO).offset(origin);
                    assertTrue(box.isInside(at), rotation + " " + at);
                }
                placed += part.blocks().size();
            }
            // The slice sizes must add up to the full palette, so no block is lost or placed twice
            // across chunks.
            assertEquals(full.blocks().size(), placed, rotation.name());
        }
        assertSame(big, MegaTemplates.get(manager, BIG));
        // The server stop event clears the cache: the next get builds a new entry around the same
        // template object.
        KineticServerEvents.fireStopped(built.world.server);
        MegaTemplates.Entry reloaded = MegaTemplates.get(manager, BIG);
        assertNotSame(big, reloaded);
        assertSame(big.template(), reloaded.template());
    }

    @Test
    void otherFoundationsAndRotations(@TempDir Path dir) {
        // With no foundation nothing fills under the floor, and without suppression the lake
        // places next to the footprint.
        Built none = build(dir.resolve("none"), "none", 70, Rotation.CLOCKWISE_180, false);
        assertEquals(Blocks.AIR, none.at(3, -1, 3));
        BoundingBox footprint = none.mega.layout.footprint(none.anchor, none.bottom, none.rotation);
        assertTrue(new LakeFeature().place(none.water(new BlockPos(footprint.minX() - 5, 65, footprint.minZ() + 10))));
        // Sunk to y 62: fill_clear clears the dirt and grass above the floor, but not the pillar placed after.
        Built clear = build(dir.resolve("clear"), "fill_clear", 62, Rotation.CLOCKWISE_90, true);
        // The floor sits at 62, so layout y 1 and 2 are the dirt at 63 and the grass at 64,
        // cleared to air above the floor.
        assertEquals(Blocks.AIR, clear.at(3, 1, 3));
        assertEquals(Blocks.AIR, clear.at(3, 2, 3));
        assertEquals(Blocks.GLASS, clear.at(5, 2, 7));
        // At 42,1,10 there is no floor below, so the dirt stays.
        assertEquals(Blocks.DIRT, clear.at(42, 1, 10));
        // Tile 1_1 is absent, so the grass there stays.
        assertEquals(Blocks.GRASS_BLOCK, clear.at(37, 2, 37));
        Built fill = build(dir.resolve("fill"), "fill", 62, Rotation.COUNTERCLOCKWISE_90, true);
        // Plain fill clears nothing, so dirt and grass remain above the sunk floor.
        assertEquals(Blocks.DIRT, fill.at(3, 1, 3));
        assertEquals(Blocks.GRASS_BLOCK, fill.at(3, 2, 3));
    }

    @Test
    void cacheEvictsByCountAndBlocksAndDropsStaleEntries() {
        Map<Identifier, Optional<StructureTemplate>> resident = new HashMap<>();
        // At most 2 entries and 100 blocks; resident maps each id to the template that the cache
        // checks its entry against.
        MegaTemplates.Cache cache = new MegaTemplates.Cache(2, 100);
        Function<String, MegaTemplates.Entry> find = id -> cache.find(Identifier.parse(id), resident);
        MegaTemplates.Entry a = remember(cache, resident, "a", 40);
        remember(cache, resident, "b", 40);
        // Finding a makes it more recently used than b.
        assertSame(a, find.apply("a"));
        remember(cache, resident, "c", 40); // over the count: b, least recently used, goes, from the manager too
        assertNull(find.apply("b"));
        assertFalse(resident.containsKey(Identifier.parse("b")));
        MegaTemplates.Entry d = remember(cache, resident, "d", 90); // over the count, then the budget: c, then a, go
        // Any other 40-block entry beside d's 90 would exceed 100, so only d can remain.
        assertNull(find.apply("a"));
        assertSame(d, find.apply("d"));
        resident.put(Identifier.parse("d"), Optional.of(new StructureTemplate())); // reloaded by the manager: stale
        assertNull(find.apply("d"));
        MegaTemplates.Entry huge = remember(cache, resident, "e", 500); // one entry stays past the budget
        assertSame(huge, find.apply("e"));
    }

    private static MegaTemplates.Entry remember(MegaTemplates.Cache cache, Map<Identifier, Optional<StructureTemplate>> resident,
                                                String id, long blocks) {
        // Each call puts a fresh template into resident and caches an entry for it with the given
        // block count.
        StructureTemplate template = new StructureTemplate();
        resident.put(Identifier.parse(id), Optional.of(template));
        MegaTemplates.Entry entry = new MegaTemplates.Entry(template, 1, 1, new int[1], new boolean[1], blocks, null);
        cache.remember(Identifier.parse(id), entry, resident);
        return entry;
    }
}
