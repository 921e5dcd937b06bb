// Stand-in for the game's resource manager: the members this project calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The files of the selected data packs: {@code namespace:path} names {@code data/<namespace>/<path>}
 * in each pack, and a later pack's file wins over an earlier one's.
 */
public class ResourceManager {
    private final PackRepository repository;

    /** The files of the repository's selected packs, read from disk when asked. */
    public ResourceManager(PackRepository repository) {
        this.repository = repository;
    }

    /** The winning file of an id: the one of the last pack holding it. */
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }

    /** Every pack's file of an id, lowest priority first; empty for a path with empty, {@code .} or {@code ..} parts. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        for (String part : id.getPath().split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return stack;
            }
        }
        for (Pack pack : repository.getSelectedPacks()) {
            Path file = pack.root().resolve(PackType.SERVER_DATA.getDirectory()).resolve(id.getNamespace())
                    .resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                stack.add(new Resource(pack.getId(), file));
            }
        }
        return stack;
    }

    /**
     * Every file under {@code folder} (such as {@code worldgen/structure}) in every namespace whose id
     * ({@code namespace:folder/...}) passes the filter, with each pack's file lowest priority first.
     */
    public Map<Identifier, List<Resource>> listResourceStacks(String folder, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new TreeMap<>();
        for (Pack pack : repository.getSelectedPacks()) {
            for (Path namespace : list(pack.root().resolve(PackType.SERVER_DATA.getDirectory()))) {
                Path base = namespace.resolve(folder);
                if (!Files.isDirectory(base)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(base)) {
                    files.filter(Files::isRegularFile).sorted().forEach(file -> {
                        String path = base.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.tryParse(namespace.getFileName() + ":" + folder + "/" + path);
                        if (id != null && filter.test(id)) {
                            found.computeIfAbsent(id, key -> new ArrayList<>()).add(new Resource(pack.getId(), file));
                        }
                    });
                } catch (IOException | UncheckedIOException unreadable) {
                    // a folder that cannot be walked adds nothing
                }
            }
        }
        return found;
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory).sorted().toList();
        } catch (IOException unreadable) {
            return List.of();
        }
    }
}
