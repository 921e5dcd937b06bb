// Stand-in for the game's pack: the members this project calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** A data pack: a folder (its root) holding {@code data/<namespace>/...}, with its id. */
public final class Pack {
    private final String id;
    private final Path root;

    public Pack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    /** Every sub-folder of {@code folder} as a pack, by name, its id the name after {@code idPrefix}; none when the folder is missing. */
    public static List<Pack> folders(Path folder, String idPrefix) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> children = Files.list(folder)) {
            return children.filter(Files::isDirectory).sorted()
                    .map(child -> new Pack(idPrefix + child.getFileName(), child.toAbsolutePath().normalize())).toList();
        } catch (IOException unreadable) {
            return List.of();
        }
    }

    /** The pack's id, such as {@code file/<folder>} for a world pack. */
    public String getId() {
        return id;
    }

    /** The pack's root folder. */
    public Path root() {
        return root;
    }
}
