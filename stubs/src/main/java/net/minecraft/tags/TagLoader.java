// Stand-in for the game's tag loader: how the stand-in server binds the data packs' tags.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/** Binds the tags of a registry from the files under {@code tags/<registry path>/}, such as {@code tags/worldgen/biome}. */
public final class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TagLoader() {
    }

    /**
     * Binds {@code data/<ns>/tags/<registry path>/<path>.json} as tag {@code ns:path}: every pack's file in
     * order adds its {@code values} ({@code "id"}, {@code "#tag"} or {@code {"id": ...}}), and
     * {@code "replace": true} drops what earlier packs gave. Ids the registry does not hold are skipped.
     */
    public static <T> void bind(ResourceManager resources, Registry<T> registry) {
        bind(resources, registry, Map.of());
    }

    /** Binds the tags as above over the game's own ({@code builtIn}, tag to values), which packs add to or replace. */
    public static <T> void bind(ResourceManager resources, Registry<T> registry,
                                Map<Identifier, List<String>> builtIn) {
        String folder = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, List<String>> entries = new LinkedHashMap<>(builtIn);
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            String path = file.getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            List<String> values = new ArrayList<>(entries.getOrDefault(tag, List.of()));
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        values.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // The required flag of an object entry is ignored; in the game a missing
                        // required entry fails the whole tag.
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Couldn't load tag {} from pack {}", tag, resource.sourcePackId(), e);
                }
            }
            entries.put(tag, values);
        });
        for (Identifier tag : entries.keySet()) {
            registry.bindTag(TagKey.create(registry.key(), tag), new ArrayList<>(members(tag, entries, new HashSet<>())));
        }
    }

    /** The ids a tag names, with the members of the tags it names; a tag naming itself adds nothing more. */
    private static Set<Identifier> members(Identifier tag, Map<Identifier, List<String>> entries, Set<Identifier> visiting) {
        Set<Identifier> members = new LinkedHashSet<>();
        if (!visiting.add(tag)) {
            return members;
        }
        for (String value : entries.getOrDefault(tag, List.of())) {
            boolean nested = value.startsWith("#");
            Identifier id = Identifier.tryParse(nested ? value.substring(1) : value);
            if (id != null && nested) {
                members.addAll(members(id, entries, visiting));
            } else if (id != null) {
                members.add(id);
            }
        }
        visiting.remove(tag);
        return members;
    }
}
