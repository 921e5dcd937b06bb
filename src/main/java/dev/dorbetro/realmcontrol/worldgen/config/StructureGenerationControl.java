package dev.dorbetro.realmcontrol.worldgen.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Where registered structures can generate.
 */
public final class StructureGenerationControl {
    private StructureGenerationControl() {}

    /**
     * The ids of the loaded dimensions in which the structure can generate: every dimension whose
     * generator may place at least one of the structure's biomes, in the server's level order. An
     * unknown or malformed structure id gives an empty list.
     *
     * <p>Thread-safe: it keeps no state and only reads the structure registry and the levels' biome
     * sources, so the preview worker may call it off the server thread.
     */
    public static List<String> getStructureDimensions(MinecraftServer server, String structureId) {
        List<String> dimensions = new ArrayList<>();
        // A malformed id gives null here, so the registry is never queried and the result is an
        // empty list, not an exception.
        Identifier id = Identifier.tryParse(structureId);
        Structure structure = id == null ? null
                : server.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(id);
        // An unknown id makes getValue return null, which also gives the empty list.
        if (structure == null) return dimensions;
        HolderSet<Biome> biomes = structure.biomes();
        for (ServerLevel level : server.getAllLevels()) {
            for (Holder<Biome> biome : level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes()) {
                // One shared biome is enough; each dimension is listed once.
                if (biomes.contains(biome)) {
                    dimensions.add(level.dimension().identifier().toString());
                    // The break stops the scan of this level, so a dimension is added only once.
                    break;
                }
            }
        }
        return dimensions;
    }
}
