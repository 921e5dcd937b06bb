/*
 * Checks that the mega structure and its structure set are read from and written to JSON through
 * the game's registered codecs. MegaWorld provides a world with a given seed plus baseline
 * structure and set JSON. One test registers them, compares the decoded fields and re-encodes both
 * to compare against that baseline. The other parses minimal and broken inputs. A set that names
 * the structure parses only after world.add has registered that structure.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import dev.dorbetro.realmcontrol.testing.Woven;

import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/** The structure and structure set files that Publisher writes, through the registered codecs. */
@ExtendWith(Woven.class)
class MegaCodecTest {

    @Test
    void publishedFilesDecodeAndEncodeBack(@TempDir Path dir) {
        MegaWorld world = new MegaWorld(dir, 1);
        JsonObject set = MegaWorld.set();
        JsonObject placement = set.getAsJsonObject("placement");
        // Frequency 0.5 and an explicit default reduction method are added so the round trip below
        // shows which of them are written back.
        placement.addProperty("frequency", 0.5F);
        placement.addProperty("frequency_reduction_method", "default");
        MegaStructure mega = world.add(MegaWorld.structure(), set);
        assertEquals(MegaWorld.TOWER, mega.tiles);
        assertEquals(64, mega.layout.sizeX);
        assertEquals(8, mega.layout.sizeY);
        assertEquals("fill", mega.foundation);
        assertEquals("minecraft:sand", mega.foundationBlock);
        assertTrue(mega.suppressOthers);
        assertTrue(mega.biomes().contains(world.server.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(Identifier.parse("plains")).orElseThrow()));
        // The placement is decoded against the server's registries; spacing 40 and separation 12
        // come from the baseline set JSON.
        MegaPlacement decoded = mega.placement(world.server.registryAccess());
        assertEquals(40, decoded.spacing());
        assertEquals(12, decoded.separation());

        JsonObject encoded = Structure.DIRECT_CODEC.encodeStart(world.ops, mega).result().orElseThrow().getAsJsonObject();
        // Only these keys are compared, each against the same key of the baseline structure JSON,
        // with the key as the failure message.
        for (String key : new String[] {"type", "tiles", "size", "absent", "height", "offset", "foundation", "foundation_block"}) {
            assertEquals(MegaWorld.structure().get(key), encoded.get(key), key);
        }
        StructureSet registered = world.server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).getValue(MegaWorld.TOWER);
        // The default reduction method is left out when written back.
        placement.remove("frequency_reduction_method");
        // Once the default method is removed from the input, the placement written back must equal
        // it, frequency 0.5 included.
        assertEquals(placement, StructureSet.DIRECT_CODEC.encodeStart(world.ops, registered).result().orElseThrow()
                .getAsJsonObject().get("placement"));
    }

    @Test
    void missingFieldsTakeDefaultsAndBadOnesFail(@TempDir Path dir) {
        MegaWorld world = new MegaWorld(dir, 1);
        // Only type, biomes, step, tiles and a one-entry size are given, so every other field must
        // take its default.
        MegaStructure mega = (MegaStructure) Structure.DIRECT_CODEC.parse(world.ops, MegaWorld.json("""
                {"type": "realmcontrol:mega", "biomes": "#realmcontrol:has_structure/tower",
                 "step": "surface_structures", "tiles": "realmcontrol:tower", "size": [3]}""")).result().orElseThrow();
        assertEquals(3, mega.layout.sizeX);
        // A size with one entry gives a Z extent of 1.
        assertEquals(1, mega.layout.sizeZ);
        assertEquals("fill_clear", mega.foundation);
        assertEquals("minecraft:stone", mega.foundationBlock);
        assertTrue(mega.suppressOthers);
        // An empty size gives a 1-wide layout, and a separation of 50 against spacing 10 comes
        // back as 9, one below the spacing.
        MegaPlacement placement = (MegaPlacement) StructurePlacement.CODEC.parse(world.ops, MegaWorld.json("""
                {"type": "realmcontrol:mega_spread", "size": [], "spacing": 10, "separation": 50, "salt": 0}"""))
                .result().orElseThrow();
        assertEquals(9, placement.separation());
        assertEquals(1, placement.layout().sizeX);

        // Each change is merged over a valid baseline so that this one field is what fails: sizes
        // of 0 and 4097, a string inside the size, a malformed tiles id, an unknown type and an
        // unknown biome tag.
        for (String change : new String[] {"\"size\": [0, 8, 64]", "\"size\": [64, 8, 4097]", "\"size\": [64, \"8\", 64]",
                "\"tiles\": \"Not An Id\"", "\"type\": \"realmcontrol:giant\"", "\"biomes\": \"#realmcontrol:none\""}) {
            JsonObject structure = MegaWorld.structure();
            MegaWorld.json("{" + change + "}").entrySet().forEach(entry -> structure.add(entry.getKey(), entry.getValue()));
            assertTrue(Structure.DIRECT_CODEC.parse(world.ops, structure).error().isPresent(), change);
        }
        // The baseline structure is registered first, so the set's structure reference resolves
        // and only the placement changes below can fail.
        world.add(MegaWorld.structure(), MegaWorld.set());
        // Bad placement values: a zero size entry, a negative salt and a frequency above 1.
        for (String change : new String[] {"\"size\": [64, 0]", "\"salt\": -1", "\"frequency\": 2"}) {
            JsonObject set = MegaWorld.set();
            MegaWorld.json("{" + change + "}").entrySet().forEach(entry -> set.getAsJsonObject("placement")
                    .add(entry.getKey(), entry.getValue()));
            assertTrue(StructureSet.DIRECT_CODEC.parse(world.ops, set).error().isPresent(), change);
        }
        JsonObject unknown = MegaWorld.set();
        // A set pointing at an unregistered structure fails to parse.
        unknown.getAsJsonArray("structures").get(0).getAsJsonObject().addProperty("structure", "realmcontrol:none");
        assertTrue(StructureSet.DIRECT_CODEC.parse(world.ops, unknown).error().isPresent());
    }
}
