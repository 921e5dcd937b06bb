// Stand-in for the game's registry data loader: how the stand-in server fills registries from the data packs.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/** Fills a registry from the JSON files in the folder its key names, such as {@code worldgen/structure}. */
public final class RegistryDataLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private RegistryDataLoader() {
    }

    /**
     * Registers the winning pack's {@code data/<ns>/<folder>/<path>.json} as {@code ns:path}, decoded by
     * {@code decoder}. Files that fail are tried again while others still load (an entry may name one
     * loaded later); what still fails is logged and left out.
     */
    public static <T> void load(ResourceManager resources, Registry<T> registry,
                                Function<JsonElement, ? extends DataResult<? extends T>> decoder) {
        String folder = registry.key().identifier().getPath();
        Map<Identifier, Resource> pending = new LinkedHashMap<>();
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json"))
                .forEach((file, stack) -> pending.put(file, stack.getLast()));
        Map<Identifier, String> errors = new LinkedHashMap<>();
        boolean progress = true;
        while (progress && !pending.isEmpty()) {
            progress = false;
            errors.clear();
            for (Iterator<Map.Entry<Identifier, Resource>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Identifier, Resource> entry = it.next();
                String path = entry.getKey().getPath();
                Identifier id = Identifier.fromNamespaceAndPath(entry.getKey().getNamespace(),
                        path.substring(folder.length() + 1, path.length() - ".json".length()));
                DataResult<? extends T> result;
                try (Reader reader = entry.getValue().openAsReader()) {
                    result = decoder.apply(JsonParser.parseReader(reader));
                } catch (IOException | RuntimeException e) {
                    result = DataResult.error(() -> String.valueOf(e));
                }
                Optional<? extends T> value = result.result();
                if (value.isPresent()) {
                    registry.add(id, value.get());
                    it.remove();
                    progress = true;
                } else {
                    errors.put(id, entry.getValue().sourcePackId() + ": "
                            + result.error().map(error -> error.message()).orElse("no value"));
                }
            }
        }
        // A file that still fails is only logged and left out. The game stops the load and reports
        // every failure.
        errors.forEach((id, message) -> LOGGER.warn("Couldn't load {} {} from pack {}", folder, id, message));
    }
}
