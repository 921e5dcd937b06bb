package dev.dorbetro.realmcontrol.structure.publish;

import com.google.common.hash.Hashing;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The "replace the source structure" mode of publishing: the project's definition is written
 * over the structure it was imported from, keeping that structure's biomes. A state file beside
 * the pack's data, outside the folders the game parses, records who owns the override, the
 * source's original definition and the hashes of the files written, so that another project
 * cannot take the same source over and a later publish can tell its own files.
 */
public final class SourceOverride {
    private SourceOverride() {
    }

    /** A file that belongs to someone else, or changed since the publish began. */
    public static final class Conflict extends IOException {
        public Conflict(String path) {
            super(path);
        }
    }

    /** Who owns an override: the project, the source, its original definition and the written hashes. */
    public record State(String owner, String source, JsonObject original, String definitionHash, String setHash) {
    }

    /**
     * What a publish does with the source: nothing when disabled; otherwise the source, its
     * original definition, its biome count and the state the target root held at the start.
     */
    public record Plan(boolean enabled, Path root, @Nullable Identifier source, @Nullable JsonObject original,
            int biomeCount, String owner, @Nullable State previous, String fingerprint) {
        /** Throws when the target root's override files changed since the plan was made. */
        public void verify(Path root) throws IOException {
            // A disabled plan never throws. The fingerprint joins the definition hash and the
            // state file hash, and an absent file hashes to "". So a file that appeared, vanished
            // or changed since prepare throws.
            if (enabled && !fingerprint.equals(fingerprintOf(root, source))) {
                throw new Conflict(definition(root, source).toString());
            }
        }

        /** The state the plan's root held for the source when the plan was made; null for another root. */
        @Nullable
        public State at(Path other) {
            // previous was read from the plan's own root only, so it tells nothing about any other
            // root.
            return root.equals(other) ? previous : null;
        }

        /**
         * The files of this project's earlier override at the root that this publish does not
         * write again: all of them when the override is now off, else its old structure set.
         */
        public List<Path> stale(List<Path[]> moves) {
            List<Path> stale = new ArrayList<>();
            // Only an earlier override owned by this same project is cleaned up. With no state, or
            // another owner's, nothing is stale.
            if (previous == null || !previous.owner().equals(owner)) return stale;
            List<Path> written = new ArrayList<>();
            for (Path[] move : moves) written.add(move[1]);
            List<Path> owned = new ArrayList<>();
            // With the option now off, the old definition over the source and its state file are
            // both left over.
            if (!enabled) {
                owned.add(definition(root, Identifier.parse(previous.source())));
                owned.add(stateFile(root, Identifier.parse(previous.source())));
            }
            // An empty set hash means the earlier override wrote no structure set, so there is
            // none to remove.
            if (!previous.setHash().isEmpty()) owned.add(resource(root, Identifier.parse(owner), "structure_set"));
            // A file this batch writes again, as the second path of a move, is kept.
            for (Path file : owned) if (!written.contains(file)) stale.add(file);
            return stale;
        }
    }

    /**
     * The plan for publishing the project at root: a disabled plan when the option is off, null
     * only when the source structure cannot be found. Throws {@link Conflict} when another
     * project owns an override of the source there, or a definition of it there is not an
     * override at all.
     */
    @Nullable
    public static Plan prepare(MinecraftServer server, StructureProject project, Path root, boolean archive)
            throws IOException {
        Identifier source = Identifier.tryParse(project.sourceStructure);
        // Read even when the option is off, so stale() can still find this project's earlier
        // override.
        State previous = source == null ? null : read(root, source);
        if (!project.save.replaceSource) {
            // A disabled plan has no source and an empty fingerprint; verify skips it.
            return new Plan(false, root, null, null, 0, project.id, previous, "");
        }
        // With the option on, an unparsable source id counts as a source that cannot be found.
        if (source == null) return null;
        Path definition = definition(root, source);
        // Another project already overrides this source at this root.
        if (previous != null && !previous.owner().equals(project.id)) {
            throw new Conflict(stateFile(root, source).toString());
        }
        // A definition with no state beside it was not written by an override, so it is never
        // overwritten. A symbolic link at that path counts as present too.
        if (previous == null && Files.exists(definition, LinkOption.NOFOLLOW_LINKS)) {
            throw new Conflict(definition.toString());
        }
        // A republish takes the original kept in the state. The packs loaded now may already serve
        // this override in place of the source's own definition.
        JsonObject original = previous != null ? previous.original() : loaded(server, source);
        if (original == null) return null;
        return new Plan(true, root, source, original, biomeCount(server, original.get("biomes")), project.id,
                previous, fingerprintOf(root, source));
    }

    /** The roots this mod installs packs into: the platform's pack folder and the world's. */
    public static List<Path> installedRoots(MinecraftServer server) {
        List<Path> roots = new ArrayList<>();
        // Both roots are absolute and normalized, so Path.equals in Plan.at matches roots built
        // the same way.
        roots.add(Publisher.packFolder().toAbsolutePath().normalize());
        roots.add(server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(Publisher.PACK).toAbsolutePath().normalize());
        return roots;
    }

    /** The structure definition of id in a pack root. */
    public static Path definition(Path root, Identifier id) {
        return resource(root, id, "structure");
    }

    /** A world-generation file of the given kind, such as {@code structure_set}, in a pack root. */
    public static Path resource(Path root, Identifier id, String kind) {
        // For example, id minecraft:village_plains of kind structure gives
        // root/data/minecraft/worldgen/structure/village_plains.json.
        return root.resolve("data").resolve(id.getNamespace()).resolve("worldgen").resolve(kind)
                .resolve(id.getPath() + ".json");
    }

    /** The project's definition with the source's biomes. */
    public static JsonObject merge(JsonObject project, JsonObject original, boolean mega) {
        JsonObject merged = project.deepCopy();
        JsonElement biomes = original.get("biomes");
        // When the source has no biomes, the project's own biomes entry, if any, stays.
        if (biomes != null) merged.add("biomes", biomes.deepCopy());
        return merged;
    }

    /**
     * Stages the merged definition over the source and the state file beside the pack's data,
     * in the same batch as the rest of the publish.
     */
    public static void stage(Path root, Identifier source, String owner, JsonObject original, JsonObject next,
            @Nullable Path megaSet, List<Path[]> moves) throws IOException {
        // The hash is taken from the staged file, whose bytes the batch then moves into place.
        Path definition = Publisher.staged(definition(root, source), moves);
        Publisher.writeJson(definition, next);
        JsonObject state = new JsonObject();
        state.addProperty("owner", owner);
        state.addProperty("source", source.toString());
        state.add("original", original);
        state.addProperty("definition_hash", hash(definition));
        // "" when no structure set is written; stale() reads that as no set to remove.
        state.addProperty("set_hash", megaSet == null ? "" : hash(megaSet));
        Publisher.writeJson(Publisher.staged(stateFile(root, source), moves), state);
    }

    /** The override state of the source in a pack root, null when there is none or it is unreadable. */
    @Nullable
    public static State read(Path root, Identifier source) {
        Path file = stateFile(root, source);
        // A symbolic link is not followed and reads as no state.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            return new State(json.get("owner").getAsString(), json.get("source").getAsString(),
                    json.getAsJsonObject("original"), json.get("definition_hash").getAsString(),
                    json.get("set_hash").getAsString());
        } catch (IOException | RuntimeException e) {
            // Any missing or mistyped field reads as no state. prepare then treats an existing
            // definition beside it as foreign and throws Conflict.
            return null;
        }
    }

    private static Path stateFile(Path root, Identifier source) {
        // Under the pack's own folder name, not under data, so the game does not parse it as
        // world-gen data.
        return root.resolve(Publisher.PACK).resolve("overrides").resolve(source.getNamespace())
                .resolve(source.getPath() + ".json");
    }

    /** The source's definition as the loaded packs provide it. */
    @Nullable
    private static JsonObject loaded(MinecraftServer server, Identifier source) throws IOException {
        // Resource ids here carry the folder and the extension: worldgen/structure/<path>.json.
        Optional<Resource> resource = server.getResourceManager().getResource(Identifier.fromNamespaceAndPath(
                source.getNamespace(), "worldgen/structure/" + source.getPath() + ".json"));
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            // Malformed or non-object JSON reads as missing, and prepare then returns null. I/O
            // errors still propagate.
            return null;
        }
    }

    /** The biomes a definition's biome entry names: a tag's members, one id, or a list. */
    private static int biomeCount(MinecraftServer server, @Nullable JsonElement biomes) {
        if (biomes == null) return 0;
        // A list counts its entries as they stand, duplicates included.
        if (biomes.isJsonArray()) return biomes.getAsJsonArray().size();
        String value = biomes.getAsString();
        // A plain string is one biome id. A leading "#" marks a tag; an unparsable or unknown tag
        // counts 0.
        if (!value.startsWith("#")) return 1;
        Identifier tag = Identifier.tryParse(value.substring(1));
        if (tag == null) return 0;
        return server.registryAccess().lookupOrThrow(Registries.BIOME).get(TagKey.create(Registries.BIOME, tag))
                .map(set -> {
                    int count = 0;
                    for (var ignored : set) count++;
                    return count;
                }).orElse(0);
    }

    private static String fingerprintOf(Path root, Identifier source) throws IOException {
        return hash(definition(root, source)) + "/" + hash(stateFile(root, source));
    }

    private static String hash(Path file) throws IOException {
        // A missing file or a symbolic link hashes to "" instead of throwing, so absence is part
        // of the fingerprint.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                ? Hashing.sha256().hashBytes(Files.readAllBytes(file)).toString() : "";
    }
}
