/*
 * Turns a structure's generation settings (dimensions, include and exclude lists) into a JSON
 * array of biome entries, each marked not required, plus the number of biomes they cover. resolve
 * gathers the biomes each target dimension's generator can produce. It then expands include and
 * exclude entries of the forms "@dimension", "#tag" or plain id through expand, tagMembers and
 * biomesOf. It either keeps the include entries as written or writes an explicit filtered list.
 * catalog separately reports per-dimension biomes, all registered biome ids and non-empty tags.
 * TreeSets keep every output sorted and free of duplicates.
 */
package dev.dorbetro.realmcontrol.structure.publish;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** Resolve a structure's world and biome targeting into explicit biome entries. */
public final class BiomeFilter {

    private BiomeFilter() {}

    /**
     * values holds {"id", "required": false} objects; count is the number of distinct biomes they
     * stand for, which differs from values.size() when values keeps a tag entry.
     */
    public record Result(JsonArray values, int count) {}

    public static Result resolve(MinecraftServer server, StructureProject.Generation generation) {
        Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        Set<String> dimensionBiomes = new TreeSet<>();
        // An empty dimension list means the overworld alone.
        List<String> dimensions = generation.dimensions.isEmpty()
                ? List.of("minecraft:overworld")
                : generation.dimensions;
        for (String dimension : dimensions) dimensionBiomes.addAll(biomesOf(server, dimension));

        List<String> include = new ArrayList<>(generation.include);
        // With no include entries, each dimension contributes its default, e.g.
        // ["minecraft:the_nether"] gives ["#minecraft:is_nether"].
        if (include.isEmpty()) for (String dimension : dimensions) include.add(defaultTag(dimension));
        Set<String> included = expand(registry, include, name -> biomesOf(server, name));
        Set<String> excluded = expand(registry, generation.exclude, name -> biomesOf(server, name));

        JsonArray values = new JsonArray();
        // Entries are copied verbatim, so tags stay tags, only when nothing is excluded, every
        // included biome can generate in the chosen dimensions, and no entry is an "@" dimension
        // reference, which is not a biome or tag id and must be expanded.
        if (excluded.isEmpty()
                && dimensionBiomes.containsAll(included)
                && include.stream().noneMatch(candidate -> candidate.startsWith("@"))) {
            for (String entry : include) values.add(optional(entry));
            return new Result(values, included.size());
        }

        // Otherwise each biome is listed on its own: included ∩ dimension biomes − excluded. E.g.
        // include "#minecraft:is_overworld" with exclude "minecraft:plains" yields every overworld
        // generator biome except plains.
        Set<String> result = new TreeSet<>(included);
        result.retainAll(dimensionBiomes);
        result.removeAll(excluded);
        for (String biome : result) values.add(optional(biome));
        return new Result(values, result.size());
    }

    private static JsonObject optional(String entry) {
        JsonObject json = new JsonObject();
        json.addProperty("id", entry);
        json.addProperty("required", false);
        return json;
    }

    private static String defaultTag(String dimension) {
        return switch (dimension) {
            case "minecraft:the_nether" -> "#minecraft:is_nether";
            case "minecraft:the_end" -> "#minecraft:is_end";
            case "minecraft:overworld" -> "#minecraft:is_overworld";
            default -> "@" + dimension;
        };
    }

    /**
     * An "@" entry asks the callback for that dimension's biomes, a "#" entry adds the tag's
     * members, and a plain entry is kept if it parses as an id, without a registry check. Entries
     * that do not parse are dropped silently.
     */
    private static Set<String> expand(Registry<Biome> registry, List<String> entries,
                                      Function<String, Set<String>> dimensionBiomes) {
        Set<String> biomes = new TreeSet<>();
        for (String entry : entries) {
            if (entry.startsWith("@")) {
                biomes.addAll(dimensionBiomes.apply(entry.substring(1)));
            } else if (entry.startsWith("#")) {
                Identifier id = Identifier.tryParse(entry.substring(1));
                if (id != null) biomes.addAll(tagMembers(registry, TagKey.create(Registries.BIOME, id)));
            } else if (Identifier.tryParse(entry) != null) {
                biomes.add(entry);
            }
        }
        return biomes;
    }

    /**
     * An unknown tag yields an empty set; holders without a registry key are skipped.
     */
    private static Set<String> tagMembers(Registry<Biome> registry, TagKey<Biome> tag) {
        Set<String> members = new TreeSet<>();
        Optional<HolderSet.Named<Biome>> set = registry.get(tag);
        set.ifPresent(holders -> holders.forEach(holder -> holder.unwrapKey()
                .ifPresent(key -> members.add(key.identifier().toString()))));
        return members;
    }

    /**
     * Yields an empty set when the string is not a valid id or no loaded level has that dimension
     * key; otherwise reports the possible biomes of the level's generator biome source.
     */
    public static Set<String> biomesOf(MinecraftServer server, String dimension) {
        Set<String> biomes = new TreeSet<>();
        Identifier id = Identifier.tryParse(dimension);
        ServerLevel level = id == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) return biomes;
        for (Holder<Biome> holder : level.getChunkSource().getGenerator()
                .getBiomeSource().possibleBiomes()) {
            holder.unwrapKey().ifPresent(key -> biomes.add(key.identifier().toString()));
        }
        return biomes;
    }

    /**
     * Builds {"dimensions": level → biomes, "biomes": every registered biome id sorted, "tags":
     * tag → members}. Only currently loaded levels appear under "dimensions".
     */
    public static JsonObject catalog(MinecraftServer server) {
        Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        JsonObject json = new JsonObject();
        JsonObject dimensions = new JsonObject();
        for (ServerLevel level : server.getAllLevels()) {
            String dimension = level.dimension().identifier().toString();
            JsonArray biomes = new JsonArray();
            biomesOf(server, dimension).forEach(biomes::add);
            dimensions.add(dimension, biomes);
        }
        json.add("dimensions", dimensions);

        JsonArray all = new JsonArray();
        registry.keySet().stream().map(Identifier::toString).sorted().forEach(all::add);
        json.add("biomes", all);

        Map<String, Set<String>> tags = new TreeMap<>();
        registry.getTags().map(HolderSet.Named::key).forEach(tag -> {
            Set<String> members = tagMembers(registry, tag);
            // Tags with no keyed members are left out of the catalog.
            if (!members.isEmpty()) tags.put(tag.location().toString(), members);
        });
        JsonObject tagJson = new JsonObject();
        tags.forEach((tag, members) -> {
            JsonArray array = new JsonArray();
            members.forEach(array::add);
            tagJson.add(tag, array);
        });
        json.add("tags", tagJson);
        return json;
    }
}
