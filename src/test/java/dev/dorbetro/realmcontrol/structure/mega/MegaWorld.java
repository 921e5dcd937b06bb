/*
 * Sets up a test server for the realmcontrol:mega structure and feeds it the tower JSON. The
 * constructor installs the mega types before it boots a server on dir with the seed, builds
 * registry-backed JSON ops and binds the tower biome tag. add() decodes structure() and set() and
 * registers both under TOWER; anchor() and generate() then find and load the building of region 0,
 * 0, and seedFor() searches for a seed whose tower turns a given way.
 */
package dev.dorbetro.realmcontrol.structure.mega;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** A stand-in world with the tower structure and set decoded from the JSON that Publisher writes. */
final class MegaWorld {
    /**
     * Key for both the structure and the structure set in add(), and the id the structure JSON
     * names as its tiles.
     */
    static final Identifier TOWER = Identifier.parse("realmcontrol:tower");

    final MinecraftServer server;
    final ServerLevel level;
    /**
     * Decodes with the server's registries, so ids and tags such as the biomes tag in structure()
     * resolve against them.
     */
    final RegistryOps<JsonElement> ops;

    MegaWorld(Path dir, long seed) {
        MegaTypes.install();
        server = new MinecraftServer(dir, seed);
        level = server.overworld();
        ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        // Makes plains the only member of the tag that structure() names as its biomes.
        server.registryAccess().lookupOrThrow(Registries.BIOME).bindTag(TagKey.create(Registries.BIOME,
                Identifier.parse("realmcontrol:has_structure/tower")), List.of(Identifier.parse("plains")));
    }

    /** A 64 x 8 x 64 tower of 2 x 2 tiles, tile 1_1 absent. */
    static JsonObject structure() {
        return json("""
                {"type": "realmcontrol:mega", "biomes": "#realmcontrol:has_structure/tower",
                 "step": "surface_structures", "spawn_overrides": {}, "terrain_adaptation": "none",
                 "tiles": "realmcontrol:tower", "size": [64, 8, 64], "absent": ["1_1"], "height": "absolute",
                 "offset": 70, "embed": 0, "foundation": "fill", "foundation_block": "minecraft:sand",
                 "suppress_other_structures": true}""");
    }

    /**
     * Regions of 64 x 64 with spacing 40, separation 12 and salt 1234; seedFor() parses this same
     * placement, so its seeds match the set that add() registers.
     */
    static JsonObject set() {
        return json("""
                {"structures": [{"structure": "realmcontrol:tower", "weight": 1}],
                 "placement": {"type": "realmcontrol:mega_spread", "size": [64, 64], "spacing": 40,
                               "separation": 12, "salt": 1234}}""");
    }

    /**
     * Throws if the text is not valid JSON or is not an object.
     */
    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Decodes the structure and its set and registers both as the tower. */
    MegaStructure add(JsonObject structure, JsonObject set) {
        // A failed decode throws through orElseThrow, and a structure of another type fails the
        // cast, so bad JSON stops the test here.
        MegaStructure mega = (MegaStructure) Structure.DIRECT_CODEC.parse(ops, structure).result().orElseThrow();
        server.registryAccess().lookupOrThrow(Registries.STRUCTURE).add(TOWER, mega);
        server.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).add(TOWER,
                StructureSet.DIRECT_CODEC.parse(ops, set).result().orElseThrow());
        return mega;
    }

    /** The anchor chunk of the building of region 0, 0. */
    ChunkPos anchor(MegaStructure mega) {
        return mega.placement(server.registryAccess()).getPotentialStructureChunk(server.getWorldSeed(), 0, 0);
    }

    /** Generates every chunk of the building of region 0, 0. */
    void generate(MegaStructure mega, int bottom, Rotation rotation) {
        // Grows the footprint by 16 blocks, one chunk, on every side; >> 4 floors to chunk
        // coordinates, so a minX of -20 gives chunk -2, and both ends of each range are loaded.
        BoundingBox box = mega.layout.footprint(anchor(mega), bottom, rotation).inflatedBy(16);
        for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) {
            for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
                level.getChunk(x, z);
            }
        }
    }

    /** A seed whose region 0, 0 tower turns by the rotation. */
    static long seedFor(Rotation rotation) {
        MegaPlacement placement = (MegaPlacement) StructurePlacement.CODEC.parse(JsonOps.INSTANCE, set().get("placement"))
                .result().orElseThrow();
        // Tries seeds from 1 upward and returns the first that matches.
        for (long seed = 1; ; seed++) {
            ChunkPos anchor = placement.getPotentialStructureChunk(seed, 0, 0);
            // The rotation depends on the seed and the anchor chunk, so the world must be built
            // with the returned seed for its tower to turn that way.
            if (MegaLayout.rotation(seed, anchor.x(), anchor.z()) == rotation) {
                return seed;
            }
        }
    }
}
