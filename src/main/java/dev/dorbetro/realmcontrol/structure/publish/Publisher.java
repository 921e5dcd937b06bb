package dev.dorbetro.realmcontrol.structure.publish;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.mega.MegaLayout;
import dev.dorbetro.realmcontrol.structure.project.BlockStates;
import dev.dorbetro.realmcontrol.structure.project.Cutouts;
import dev.dorbetro.realmcontrol.structure.project.EntityEdits;
import dev.dorbetro.realmcontrol.structure.project.Markers;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.project.Tile;
import dev.dorbetro.realmcontrol.worldgen.preview.StructureThumbnailService;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Compiles a project into the datapack files that place it: the block
 * template(s) under {@code structure/}, their template pools, the generation
 * entries under {@code worldgen/}, the biome tag, the loot tables and
 * {@code pack.mcmeta}. All files are staged first and installed as one batch.
 */
public final class Publisher {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Project ids with a publish or edit save in progress. */
    private static final Set<String> WRITING = ConcurrentHashMap.newKeySet();
    /** Source structures being overridden by a running publish. {@link #WRITING}
     *  is per project, but several projects can name the same source. */
    private static final Set<String> WRITING_SOURCES = ConcurrentHashMap.newKeySet();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The pack directory (and id) RealmControl writes its generation files into. */
    public static final String PACK = "realmcontrol";
    /** File names of tile templates and tile pools. */
    private static final Pattern TILE_FILE = Pattern.compile("t_\\d+_\\d+\\.(nbt|json)");

    private static final String STRUCTURE_VOID = "minecraft:structure_void";
    /** The empty pool and target id used by the jigsaw blocks. */
    private static final String EMPTY = "minecraft:empty";

    public record Outcome(boolean success, Component message) {}

    public static Path packFolder() {
        return KineticPlatform.configDirectory().resolve("kineticcore").resolve("datapack")
                .resolve("data").resolve(PACK);
    }

    /** ZIP deliveries live below {@code kineticcore/structure_exports}, never in the pack folder. */
    public static Path exportFolder() {
        return KineticPlatform.gameDirectory().resolve("kineticcore").resolve("structure_exports");
    }

    /** Resolves the pack root for the active target: the world's datapack folder,
     *  a staging folder for a ZIP export named after the project, or the
     *  shared pack folder. */
    static Path target(MinecraftServer server, StructureProject project) {
        return switch (project.save.target) {
            case "world" -> server.getWorldPath(LevelResource.DATAPACK_DIR).resolve(PACK);
            case "zip" -> exportFolder().resolve(".staging").resolve(
                    project.namespace() + "_" + project.path().replace('/', '_'));
            default -> packFolder();
        };
    }

    public static Outcome publish(MinecraftServer server, String id, Consumer<Float> progress) throws IOException {
        return publish(server, id, progress, null);
    }

    /**
     * Publishes a project.
     *
     * @param confirmed the save options the player agreed to, or {@code null}
     *        when there is nothing to re-verify
     */
    public static Outcome publish(MinecraftServer server, String id, Consumer<Float> progress, @Nullable String confirmed) throws IOException {
        // Only one publish or edit save may run per project at a time. The lock is taken before
        // the draft is opened and released in the inner finally block, so every early return below
        // frees it.
        if (!WRITING.add(id)) return failure("msg.realmcontrol.structure.publish.busy", id);
        List<Path[]> moves = new ArrayList<>();
        Path zipStaging = null;
        String lockedSource = null;
        try (ProjectStore.Draft draft = ProjectStore.openDraft(id)) {
            if (draft == null) return failure("msg.realmcontrol.structure.publish.unknown", id);
            StructureProject project = draft.project();
            if (StructureProject.validId(project.sourceStructure)) {
                // Two projects that override the same source structure would otherwise stage
                // conflicting definition files at the same time.
                if (!WRITING_SOURCES.add(project.sourceStructure))
                    return failure("msg.realmcontrol.structure.publish.busy", id);
                lockedSource = project.sourceStructure;
            }
            // The options are compared as serialized JSON, so any change since the player
            // confirmed them, even a reordering, rejects the publish.
            if (confirmed != null && !confirmed.equals(project.save.toJson().toString()))
                return failure("msg.realmcontrol.structure.publish.changed", id);
            Path root = target(server, project).toAbsolutePath().normalize();
            Path archive = null;
            if ("zip".equals(project.save.target)) {
                archive = exportFolder().resolve(root.getFileName() + ".zip");
                Files.createDirectories(root.getParent());
                // The export is staged in a fresh temporary folder beside the named staging path.
                // This keeps leftovers from an earlier export out of the archive, and the finally
                // block deletes the whole folder.
                zipStaging = Files.createTempDirectory(root.getParent(), ".realm-export-");
                root = zipStaging;
            }
            return publish(server, draft, progress, root, archive, moves);
        } catch (SourceOverride.Conflict e) {
            // A conflicting file is reported to the player rather than thrown.
            return failure("msg.realmcontrol.structure.publish.source_conflict", e.getMessage());
        } finally {
            try {
                // Discarding runs on success too. After a successful install the temporary files
                // have already been moved, so deleteIfExists finds nothing to remove.
                discard(moves);
                if (zipStaging != null) {
                    try {
                        ProjectStore.deleteTree(zipStaging);
                    } catch (IOException | RuntimeException failure) {
                        // A cleanup failure must not turn into a publish failure.
                        LOGGER.warn("Could not remove structure ZIP staging {}", zipStaging, failure);
                    }
                }
            } finally {
                // This nested finally releases both locks even when cleanup throws.
                if (lockedSource != null) WRITING_SOURCES.remove(lockedSource);
                WRITING.remove(id);
            }
        }
    }

    private static Outcome publish(MinecraftServer server, ProjectStore.Draft draft, Consumer<Float> progress, Path root, @Nullable Path archive, List<Path[]> moves) throws IOException {
        StructureProject project = draft.project();
        String id = project.id;
        boolean medium = "medium".equals(project.tier());
        boolean mega = "mega".equals(project.tier());
        StructureProject.Generation generation = project.generation;
        StructureProject.SaveOptions options = project.save;

        if (options.replaceSource && (!StructureProject.validId(project.sourceStructure)
                || id.equals(project.sourceStructure)))
            return failure("msg.realmcontrol.structure.publish.source_required");
        // A non-mega replacement skips the spacing check.
        if (!(options.replaceSource && !mega) && generation.separation >= generation.spacing)
            return failure("msg.realmcontrol.structure.publish.spacing");
        // A mega structure can only be published to the kineticcore pack.
        if (mega && !"kineticcore".equals(project.save.target))
            return failure("msg.realmcontrol.structure.publish.mega_target");
        if (mega && generation.separation < project.megaSeparation())
            return failure("msg.realmcontrol.structure.publish.mega_separation",
                    project.megaSeparation(), Math.max(project.size[0], project.size[2]));

        // null when the source structure to replace cannot be found.
        SourceOverride.Plan override = SourceOverride.prepare(
                server, project, root, archive != null);
        if (override == null)
            return failure("msg.realmcontrol.structure.publish.source_missing", project.sourceStructure);
        // The override is verified here, before any file is staged. It is verified again just
        // before install, because files can change on disk while staging runs.
        override.verify(root);

        // An override keeps the source's biomes; a standalone structure resolves its own.
        BiomeFilter.Result biomes = override.enabled()
                ? null : BiomeFilter.resolve(server, generation);
        if (biomes != null && biomes.count() == 0)
            return failure("msg.realmcontrol.structure.publish.no_biomes");

        Markers markers = draft.markers();
        List<String> unknownTables = options.loot ? LootTables.unknownTables(server, markers) : List.of();
        // The tables are joined with an ideographic comma for the player message.
        if (!unknownTables.isEmpty()) // a generated container must never roll a missing table
            return failure("msg.realmcontrol.structure.publish.unknown_tables", String.join("、", unknownTables));
        progress.accept(0.05F);
        Cutouts cutouts = options.cutouts ? draft.cutouts() : new Cutouts();
        String namespace = project.namespace();
        String path = project.path();
        Path data = root.resolve("data").resolve(namespace);
        List<String> absent = new ArrayList<>();

        if (mega) {
            Outcome missing = stageMegaTiles(draft, project, cutouts, markers, data, moves, progress, absent);
            if (missing != null) return missing;
        } else if (medium) {
            Outcome missing = stageTiles(draft, project, cutouts, markers, data, moves, progress);
            if (missing != null) return missing;
        } else {
            Tile tile = readTile(draft, 0, 0);
            if (tile == null) return failure("msg.realmcontrol.structure.publish.no_tiles");
            boolean[] keep = cellsToWrite(project, tile, cutouts, 0, 0);
            progress.accept(0.25F);
            // Small: a single template and its start pool.
            Path template = stageTemplate(data, path + ".nbt", moves);
            writeTemplate(template, project, tile, keep, cutouts, markers, 0, 0, null);
            copyToOtherFormat(data, path + ".nbt", options, moves);
            writeJson(staged(data.resolve("worldgen/template_pool/" + path + "/start.json"), moves),
                    pool(project.id));
        }

        progress.accept(0.8F);
        if (override.enabled())
            stageOverride(project, override, root, moves, absent, archive != null);
        else
            stageGeneration(project, Objects.requireNonNull(biomes), data, moves, absent);
        if (options.loot) stageTables(root, markers, options, moves);
        Path meta = root.resolve("pack.mcmeta");
        // An existing pack.mcmeta is kept as it is, unless both formats are on and the
        // supported_formats range has to be written.
        if (!Files.exists(meta) || options.bothFormats)
            writeJson(staged(meta, moves), packMeta(options.bothFormats));
        if (archive != null) {
            // The list is copied before the archive itself is staged, so the ZIP never contains
            // itself.
            List<Path[]> entries = List.copyOf(moves);
            writeArchive(root, staged(archive, moves), entries);
        }
        progress.accept(0.95F);
        // Fails when the draft changed since it was opened.
        if (!ProjectStore.beginInstall(draft))
            return failure("msg.realmcontrol.structure.publish.changed", id);
        override.verify(root);
        Commit savePublication = () -> {
            if (!ProjectStore.updateIfCurrent(draft, updated -> {
                updated.status = "published";
                updated.publishedAt = System.currentTimeMillis();
                // For a ZIP the published root is left blank, because the staging folder is
                // deleted afterwards and stageGenerationEdit skips a blank root.
                updated.publishedRoot = archive == null ? root.toAbsolutePath().toString() : "";
            })) throw new IOException("Draft changed before publication completed: " + id);
        };
        if (archive == null) {
            List<Path> stale = new ArrayList<>(override.stale(moves));
            if (override.enabled())
                stale.addAll(ownStandaloneGeneration(server, project, override));
            installPack(data, path, moves, stale, savePublication);
        } else {
            // In ZIP mode only the archive is installed, and it is always the last staged entry.
            // The other staged files exist only to be zipped.
            install(List.<Path[]>of(moves.get(moves.size() - 1)), List.of(), savePublication);
        }
        // The template is replaced in place, so the preview image and its cache
        // would still show the previous contents otherwise.
        try {
            StructureThumbnailService.forget(server, id);
        } catch (RuntimeException failure) {
            // The publication is complete; a stale preview must not turn it into a failure.
            LOGGER.warn("Could not refresh the thumbnail of published structure {}", id, failure);
        }
        return new Outcome(true, KineticI18n.translatable(switch (options.target) {
            case "world" -> "msg.realmcontrol.structure.publish.done_world";
            case "zip" -> "msg.realmcontrol.structure.publish.done_zip";
            default -> "msg.realmcontrol.structure.publish.done";
        }, override.enabled() ? project.sourceStructure : id,
                biomes == null ? override.biomeCount() : biomes.count(),
                (archive == null ? root : archive).toString()));
    }

    /** Standalone generation entries that an override now makes unreferenced.
     *  They are deleted only after proving that this project wrote them to this
     *  installation; anything else is reported as a conflict. */
    private static List<Path> ownStandaloneGeneration(MinecraftServer server,
            StructureProject project, SourceOverride.Plan override) throws IOException {
        // An empty Optional-like null is not expected here because the project id was validated on
        // creation; requireNonNull fails fast if it is not.
        Identifier id = Objects.requireNonNull(Identifier.tryParse(project.id));
        JsonPrimitive projectId = new JsonPrimitive(project.id);
        JsonPrimitive startPool = new JsonPrimitive(project.id + "/start");
        List<Path> stale = new ArrayList<>();
        for (Path root : SourceOverride.installedRoots(server)) {
            Path definition = SourceOverride.definition(root, id);
            if (Files.exists(definition, LinkOption.NOFOLLOW_LINKS)) {
                // A project that was never published cannot have written this file, so the file
                // belongs to someone else.
                if (project.publishedAt == 0L)
                    throw new SourceOverride.Conflict(definition.toString());
                // Delete it only if it names this project's start pool or tiles.
                JsonObject prior = readGeneration(definition);
                JsonElement pool = prior.get("start_pool");
                JsonElement tiles = prior.get("tiles");
                // The definition is treated as this project's only if it names this project's
                // start pool (small or medium) or this project's tiles (mega).
                if (!startPool.equals(pool) && !projectId.equals(tiles))
                    throw new SourceOverride.Conflict(definition.toString());
                stale.add(definition);
            }
            Path set = SourceOverride.resource(root, id, "structure_set");
            SourceOverride.State owned = override.at(root);
            // A root where the override itself owns a structure set keeps that set. A root with no
            // set file has nothing to clean up.
            if ((owned != null && !owned.setHash().isEmpty())
                    || !Files.exists(set, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            if (project.publishedAt == 0L)
                throw new SourceOverride.Conflict(set.toString());
            JsonElement entries = readGeneration(set).get("structures");
            // The set is deleted only if it holds exactly one entry, and that entry is this
            // project. Any other shape is reported as a conflict.
            if (entries == null || !entries.isJsonArray() || entries.getAsJsonArray().size() != 1)
                throw new SourceOverride.Conflict(set.toString());
            JsonElement entry = entries.getAsJsonArray().get(0);
            if (!entry.isJsonObject()
                    || !projectId.equals(entry.getAsJsonObject().get("structure")))
                throw new SourceOverride.Conflict(set.toString());
            stale.add(set);
        }
        return stale;
    }

    private static JsonObject readGeneration(Path file) throws IOException {
        // NOFOLLOW_LINKS together with isRegularFile rejects links and directories, so a deletion
        // candidate cannot point outside the root.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            throw new SourceOverride.Conflict(file.toString());
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException failure) {
            throw new SourceOverride.Conflict(file.toString());
        }
    }

    /** Stages the source structure's definition merged with this project's;
     *  outside a ZIP a mega project also gets a structure set naming the source. */
    private static void stageOverride(StructureProject project, SourceOverride.Plan override,
                                      Path root, List<Path[]> moves, List<String> absent,
                                      boolean archive) throws IOException {
        Identifier source = Objects.requireNonNull(override.source());
        JsonObject original = Objects.requireNonNull(override.original());
        boolean mega = "mega".equals(project.tier());
        JsonObject next = SourceOverride.merge(mega ? megaStructure(project, absent)
                : structure(project), original, mega);
        // A ZIP holds only the merged definition. Structure sets and ownership state belong to an
        // installed root only.
        if (archive) {
            writeJson(staged(SourceOverride.definition(root, source), moves), next);
            return;
        }
        Path megaSet = null;
        if (mega) {
            Identifier id = Objects.requireNonNull(Identifier.tryParse(project.id));
            megaSet = staged(SourceOverride.resource(root, id, "structure_set"), moves);
            writeJson(megaSet, structureSet(project, project.sourceStructure));
        }
        SourceOverride.stage(root, source, project.id, original, next, megaSet, moves);
    }

    /** Saves project edits and, with {@code rules}, re-stages the published
     *  generation files in the same batch. Returns {@code null} when no
     *  generation files were re-staged. */
    @Nullable
    public static Outcome saveEdits(MinecraftServer server, StructureProject project, boolean rules, @Nullable Cutouts cutouts) throws IOException {
        if (!WRITING.add(project.id)) return failure("msg.realmcontrol.structure.publish.busy", project.id);
        List<Path[]> moves = new ArrayList<>();
        try {
            Outcome result = rules ? stageGenerationEdit(server, project, moves) : null;
            if (result != null && !result.success()) return result;
            // Metadata is saved inside the install, so a failed save rolls back the files.
            install(moves, List.of(), () -> saveEditMetadata(project, cutouts));
            return result;
        } finally {
            discard(moves);
            WRITING.remove(project.id);
        }
    }

    /** Saves the project and, if given, its cutouts; the previous cutouts are
     *  restored when the project save fails. */
    private static void saveEditMetadata(StructureProject project, @Nullable Cutouts cutouts) throws IOException {
        if (cutouts == null) {
            ProjectStore.save(project);
            return;
        }
        // The previous cutouts are read before they are overwritten, so the rollback below can
        // restore them.
        Cutouts previous = ProjectStore.cutouts(project.id);
        ProjectStore.saveCutouts(project.id, cutouts);
        try {
            ProjectStore.save(project);
        } catch (IOException | RuntimeException failure) {
            // A failing rollback must not replace the original failure.
            try {
                ProjectStore.saveCutouts(project.id, previous);
            } catch (IOException | RuntimeException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
            throw failure;
        }
    }

    /** Returns {@code null} when no published copy is attached to this project. */
    @Nullable
    private static Outcome stageGenerationEdit(MinecraftServer server, StructureProject project, List<Path[]> moves) throws IOException {
        // Drafts and ZIP publications (blank root) have no installed copy to keep in sync.
        if (project.publishedRoot.isBlank() || "draft".equals(project.status)) return null;
        Path root = Path.of(project.publishedRoot);
        if (StructureProject.validId(project.sourceStructure)) {
            Identifier source = Objects.requireNonNull(Identifier.tryParse(project.sourceStructure));
            SourceOverride.State state = SourceOverride.read(root, source);
            // When this project owns the source override, the generation lives in the merged
            // source definition. That definition is not re-staged here.
            if (state != null && state.owner().equals(project.id)) return null;
        }
        Path data = root.resolve("data").resolve(project.namespace());
        // Only a root that already holds this project's structure set is updated.
        if (!Files.isRegularFile(data.resolve("worldgen/structure_set/" + project.path() + ".json"))) return null;
        StructureProject.Generation generation = project.generation;
        if (generation.separation >= generation.spacing)
            return failure("msg.realmcontrol.structure.publish.spacing");
        if ("mega".equals(project.tier()) && generation.separation < project.megaSeparation())
            return failure("msg.realmcontrol.structure.publish.mega_separation",
                    project.megaSeparation(), Math.max(project.size[0], project.size[2]));
        BiomeFilter.Result biomes = BiomeFilter.resolve(server, generation);
        if (biomes.count() == 0) return failure("msg.realmcontrol.structure.publish.no_biomes");

        stageGeneration(project, biomes, data, moves, publishedAbsent(project, data));
        return new Outcome(true, KineticI18n.translatable("msg.realmcontrol.structure.generation.synced",
                project.name, biomes.count()));
    }

    private static void stageGeneration(StructureProject project, BiomeFilter.Result biomes, Path data, List<Path[]> moves, List<String> absent) throws IOException {
        String path = project.path();
        writeJson(staged(data.resolve("worldgen/structure/" + path + ".json"), moves),
                "mega".equals(project.tier()) ? megaStructure(project, absent) : structure(project));
        writeJson(staged(data.resolve("worldgen/structure_set/" + path + ".json"), moves), structureSet(project));
        JsonObject tag = new JsonObject();
        tag.addProperty("replace", false);
        tag.add("values", biomes.values());
        writeJson(staged(data.resolve("tags/worldgen/biome/has_structure/" + path + ".json"), moves), tag);
    }

    /** Reads tile {@code (tx, tz)}, or builds an empty tile of that tile's size
     *  when the draft holds none. */
    static Tile readTile(ProjectStore.Draft draft, int tx, int tz) throws IOException {
        if (!draft.isEmptyTile(tx, tz)) return draft.readTile(tx, tz);
        StructureProject project = draft.project();
        int size = project.tileSize;
        // Edge tiles are clipped to the model size. For example, size 70 with tile size 32 gives
        // tile 2 a width of 70 - 64 = 6.
        return new Tile(Math.min(size, project.size[0] - tx * size), project.size[1],
                Math.min(size, project.size[2] - tz * size));
    }

    /** Writes every occupied tile with its own jigsaw plus a frame template that
     *  joins them from one anchor, or reports that nothing is buildable. */
    @Nullable
    private static Outcome stageTiles(ProjectStore.Draft draft, StructureProject project, Cutouts cutouts, Markers markers, Path data, List<Path[]> moves, Consumer<Float> progress) throws IOException {
        StructureProject.SaveOptions options = project.save;
        String path = project.path();
        String prefix = project.id + "/";
        int size = project.tileSize;
        int tilesX = project.tilesX();
        int tilesZ = project.tilesZ();
        // The frame joins tiles along X, unless the model is only one block wide along X; then it
        // joins along Z.
        boolean alongX = project.size[0] >= 2;
        int anchorX = project.size[0] / 2;
        int anchorZ = project.size[2] / 2;
        // The cell beside the anchor never holds a tile jigsaw.
        int skipX = anchorX + (alongX ? 1 : 0);
        int skipZ = anchorZ + (alongX ? 0 : 1);

        List<Jigsaw> frame = new ArrayList<>();
        frame.add(new Jigsaw(anchorX, 0, anchorZ, "minecraft:jigsaw[orientation=up_north]",
                jigsawData(prefix + "anchor", EMPTY, EMPTY, STRUCTURE_VOID)));
        for (int tz = 0; tz < tilesZ; tz++) {
            for (int tx = 0; tx < tilesX; tx++) {
                Tile tile = readTile(draft, tx, tz);
                if (tile == null) return failure("msg.realmcontrol.structure.publish.no_tiles");
                int ox = tx * size;
                int oz = tz * size;
                boolean[] keep = cellsToWrite(project, tile, cutouts, ox, oz);
                boolean any = false;
                for (boolean kept : keep) {
                    // Every entry is scanned. The mega loop stops at the first kept cell instead.
                    any |= kept;
                }
                // A tile with nothing to write gets no template and no jigsaw.
                if (!any && entitiesToWrite(tile, cutouts, markers, options, ox, oz).isEmpty()) continue;
                int cell = jigsawCell(tile, keep, alongX, ox, oz, skipX, skipZ);
                if (cell < 0) return failure("msg.realmcontrol.structure.publish.no_jigsaw", tx + "," + tz);
                int x = cell % tile.sizeX;
                // Cells are ordered with x fastest, then z, then y. For example, with sizeX 4 and
                // sizeZ 4, cell 21 decodes to x 1, z 1, y 1.
                int z = (cell / tile.sizeX) % tile.sizeZ;
                int y = cell / (tile.sizeX * tile.sizeZ);
                String name = prefix + "t_" + tx + "_" + tz;
                // The low 16 bits are the palette index.
                String state = tile.palette.get(tile.cells[cell] & 0xFFFF);
                String finalState = keep[cell] ? state : STRUCTURE_VOID;
                // The tile's own jigsaw replaces the chosen cell and turns back
                // into that cell's block (or a structure void) once placed.
                Jigsaw own = new Jigsaw(x, y, z, alongX
                        ? "minecraft:jigsaw[orientation=west_up]" : "minecraft:jigsaw[orientation=north_up]",
                        jigsawData(name, EMPTY, EMPTY, finalState));
                String file = path + "/t_" + tx + "_" + tz + ".nbt";
                writeTemplate(stageTemplate(data, file, moves), project,
                        tile, keep, cutouts, markers, ox, oz, own);
                copyToOtherFormat(data, file, options, moves);
                writeJson(staged(data.resolve("worldgen/template_pool/" + path + "/t_" + tx + "_" + tz + ".json"), moves),
                        pool(name));
                // The frame jigsaw sits one block before the tile jigsaw on the frame axis and
                // faces it, so the two connect.
                frame.add(new Jigsaw(ox + x - (alongX ? 1 : 0), y, oz + z - (alongX ? 0 : 1), alongX
                        ? "minecraft:jigsaw[orientation=east_up]" : "minecraft:jigsaw[orientation=south_up]",
                        jigsawData(EMPTY, name, name, STRUCTURE_VOID)));
                // Tile writing fills the 0.05 to 0.75 band of the progress bar.
                progress.accept(0.05F + 0.7F * (tz * tilesX + tx + 1) / (tilesX * tilesZ));
            }
        }
        // Only the anchor was added, so no tile had anything to write.
        if (frame.size() == 1) return failure("msg.realmcontrol.structure.publish.no_tiles");

        String file = path + "/frame.nbt";
        writeFrame(stageTemplate(data, file, moves), project.size, frame);
        copyToOtherFormat(data, file, options, moves);
        writeJson(staged(data.resolve("worldgen/template_pool/" + path + "/start.json"), moves),
                pool(prefix + "frame"));
        return null;
    }

    /** Writes the mega tiles that have content and lists every other tile in
     *  {@code absent}. */
    @Nullable
    private static Outcome stageMegaTiles(ProjectStore.Draft draft, StructureProject project,
                                          Cutouts cutouts, Markers markers, Path data, List<Path[]> moves,
                                          Consumer<Float> progress, List<String> absent) throws IOException {
        StructureProject.SaveOptions options = project.save;
        String path = project.path();
        int size = project.tileSize;
        int tilesX = project.tilesX();
        int tilesZ = project.tilesZ();
        // The mega structure type reads tiles in 32-block steps, so any other tile size cannot be
        // published.
        if (size != MegaLayout.TILE) return failure("msg.realmcontrol.structure.publish.no_tiles");
        int written = 0;
        // Empty tiles are written only when air is kept and air is not also an ignored block.
        boolean keepEmptyAir = "keep".equals(project.air) && !project.ignoreBlocks.contains("minecraft:air");
        for (int tz = 0; tz < tilesZ; tz++) {
            for (int tx = 0; tx < tilesX; tx++) {
                progress.accept(0.05F + 0.7F * (tz * tilesX + tx) / (tilesX * tilesZ));
                // An empty tile still has to be written when its air is kept.
                if (draft.isEmptyTile(tx, tz) && !keepEmptyAir) {
                    absent.add(tx + "_" + tz);
                    continue;
                }
                Tile tile = readTile(draft, tx, tz);
                if (tile == null) return failure("msg.realmcontrol.structure.publish.no_tiles");
                int ox = tx * size;
                int oz = tz * size;
                // A one-entry palette is treated as all air. Such a tile is skipped unless its air
                // is kept or it holds entities.
                if (tile.palette.size() == 1 && !keepEmptyAir && tile.entities.isEmpty()) {
                    absent.add(tx + "_" + tz);
                    continue;
                }
                boolean[] keep = cellsToWrite(project, tile, cutouts, ox, oz);
                boolean any = false;
                for (boolean kept : keep) {
                    if (kept) {
                        any = true;
                        break;
                    }
                }
                if (!any && entitiesToWrite(tile, cutouts, markers, options, ox, oz).isEmpty()) {
                    absent.add(tx + "_" + tz);
                    continue;
                }
                String file = path + "/t_" + tx + "_" + tz + ".nbt";
                writeTemplate(stageTemplate(data, file, moves), project,
                        tile, keep, cutouts, markers, ox, oz, null);
                copyToOtherFormat(data, file, options, moves);
                written++;
            }
        }
        // A publishable model needs at least one written tile.
        return written == 0 ? failure("msg.realmcontrol.structure.publish.no_tiles") : null;
    }

    /** The absent tile slots of a published mega project, for re-staging its
     *  generation without a fresh scan. Read from the published definition when
     *  it lists them, otherwise derived from the tile templates present. */
    static List<String> publishedAbsent(StructureProject project, Path data) throws IOException {
        List<String> absent = new ArrayList<>();
        if (!"mega".equals(project.tier())) return absent;
        Path definition = data.resolve("worldgen/structure")
                .resolve(project.path() + ".json");
        try {
            JsonObject json = JsonParser
                    .parseString(Files.readString(definition, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A list present in the file is used as given. Tile files are scanned only when the
            // list is missing or the file does not exist.
            if (json.has("absent")) {
                JsonElement value = json.get("absent");
                if (!value.isJsonArray())
                    throw new IOException("Invalid absent tile list in " + definition);
                for (JsonElement slot : value.getAsJsonArray()) {
                    if (!slot.isJsonPrimitive() || !slot.getAsJsonPrimitive().isString())
                        throw new IOException("Invalid absent tile in " + definition);
                    absent.add(slot.getAsString());
                }
                return absent;
            }
        } catch (NoSuchFileException missing) {
            // Fall back to the tile templates below.
        } catch (JsonParseException | IllegalStateException malformed) {
            // Present but unreadable is a storage failure, not a missing list.
            throw new IOException("Invalid structure definition " + definition, malformed);
        }
        Path tiles = data.resolve(templateFolder()).resolve(project.path());
        Set<String> present = new HashSet<>();
        for (Path tile : tileFiles(tiles)) present.add(tile.getFileName().toString());
        for (int tz = 0; tz < project.tilesZ(); tz++) {
            for (int tx = 0; tx < project.tilesX(); tx++) {
                if (!present.contains("t_" + tx + "_" + tz + ".nbt"))
                    absent.add(tx + "_" + tz);
            }
        }
        return absent;
    }

    /** The cell for a tile's jigsaw, or -1 when none fits: the highest cell that
     *  is not written, else the first air cell, else the first vanilla block.
     *  Block entities, the model's first row along the frame axis and the cell
     *  beside the anchor are skipped. */
    private static int jigsawCell(Tile tile, boolean[] keep, boolean alongX, int ox, int oz, int skipX, int skipZ) {
        int air = -1;
        int plain = -1;
        for (int y = tile.sizeY - 1; y >= 0; y--) {
            for (int z = 0; z < tile.sizeZ; z++) {
                for (int x = 0; x < tile.sizeX; x++) {
                    // Cells in the first row along the frame axis are skipped because the frame
                    // jigsaw has to fit one block before the tile jigsaw. The reserved cell is
                    // skipped only at y 0.
                    if ((alongX ? ox + x : oz + z) < 1
                            || (ox + x == skipX && oz + z == skipZ && y == 0)) continue;
                    int cell = tile.cell(x, y, z);
                    if (tile.blockEntities.containsKey(cell)) continue;
                    // An unwritten cell is chosen first, because the jigsaw's final state turns it
                    // back into a structure void and removes nothing.
                    if (!keep[cell]) return cell;
                    String state = tile.palette.get(tile.cells[cell] & 0xFFFF);
                    if (air < 0 && "minecraft:air".equals(state)) air = cell;
                    else if (plain < 0 && state.startsWith("minecraft:")) plain = cell;
                }
            }
        }
        return air >= 0 ? air : plain;
    }

    /** A jigsaw block's block entity data. */
    private static CompoundTag jigsawData(String name, String target, String pool, String finalState) {
        CompoundTag data = new CompoundTag();
        data.putString("id", "minecraft:jigsaw");
        data.putString("name", name);
        data.putString("target", target);
        data.putString("pool", pool);
        data.putString("final_state", finalState);
        data.putString("joint", "aligned");
        data.putInt("placement_priority", 0);
        data.putInt("selection_priority", 0);
        return data;
    }

    /** The frame template: the model's full size holding only the jigsaw blocks. */
    private static void writeFrame(Path file, int[] size, List<Jigsaw> jigsaws) throws IOException {
        List<String> palette = new ArrayList<>();
        for (Jigsaw jigsaw : jigsaws) {
            if (!palette.contains(jigsaw.state())) {
                palette.add(jigsaw.state());
            }
        }
        try (TemplateWriter writer = new TemplateWriter(file, size[0], size[1], size[2], palette, jigsaws.size())) {
            for (Jigsaw jigsaw : jigsaws) {
                writer.block(jigsaw.x(), jigsaw.y(), jigsaw.z(), palette.indexOf(jigsaw.state()), jigsaw.nbt());
            }
            writer.startEntities(0);
            writer.finish(SharedConstants.getCurrentVersion().dataVersion().version());
        }
    }

    /** Stages a structure template under the {@code structure/} folder. */
    private static Path stageTemplate(Path data, String file, List<Path[]> moves) throws IOException {
        return staged(data.resolve(templateFolder()).resolve(file), moves);
    }

    private static void copyToOtherFormat(Path data, String file, StructureProject.SaveOptions options, List<Path[]> moves) throws IOException {
        if (!options.bothFormats) return;
        // This reads the template just staged by the previous call, so it has to run directly
        // after that file's stageTemplate and writeTemplate.
        Path staged = moves.get(moves.size() - 1)[0];
        Files.copy(staged, staged(data.resolve(otherTemplateFolder()).resolve(file), moves),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Installs the staged files, removes this project's templates and pools
     *  that were not rewritten, then drops tile folders left empty. */
    static void installPack(Path data, String path, List<Path[]> moves, Commit metadata) throws IOException {
        installPack(data, path, moves, List.of(), metadata);
    }

    private static void installPack(Path data, String path, List<Path[]> moves,
                                    List<Path> stale, Commit metadata) throws IOException {
        Set<Path> written = new HashSet<>();
        for (Path[] move : moves) written.add(move[1]);
        // Stale entries from an override are included in the same batch as this project's own
        // leftover files.
        Set<Path> candidates = new HashSet<>(stale);
        for (String folder : List.of(templateFolder(), otherTemplateFolder())) {
            Path templates = data.resolve(folder);
            candidates.add(templates.resolve(path + ".nbt"));
            candidates.add(templates.resolve(path).resolve("frame.nbt"));
            candidates.addAll(tileFiles(templates.resolve(path)));
        }
        candidates.addAll(tileFiles(data.resolve("worldgen/template_pool").resolve(path)));
        candidates.add(data.resolve("worldgen/template_pool").resolve(path).resolve("start.json"));
        // The same file cannot be both written and a stale deletion.
        candidates.removeIf(written::contains);
        install(moves, List.copyOf(candidates), metadata);
        // Emptiness is checked only after the install has removed its backups.
        for (String folder : List.of(templateFolder(), otherTemplateFolder())) {
            Path tiles = data.resolve(folder).resolve(path);
            try {
                // deleteIfExists removes only an empty directory. A folder that still holds files
                // throws, which is caught below.
                if (Files.isDirectory(tiles, LinkOption.NOFOLLOW_LINKS)) Files.deleteIfExists(tiles);
            } catch (DirectoryNotEmptyException empty) {
                // The folder still holds files, so it stays.
            } catch (IOException | RuntimeException failure) {
                LOGGER.warn("Could not remove empty structure tile directory {}", tiles, failure);
            }
        }
    }

    private static List<Path> tileFiles(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> TILE_FILE.matcher(file.getFileName().toString()).matches()).toList();
        } catch (NoSuchFileException missing) {
            return List.of();
        }
    }

    /** Copies the referenced loot tables from the pack folder into another root,
     *  and writes the {@code loot_tables/} form when both formats are on. */
    private static void stageTables(Path root, Markers markers, StructureProject.SaveOptions options, List<Path[]> moves) throws IOException {
        boolean elsewhere = !root.equals(packFolder());
        for (String table : markers.tables()) {
            Identifier id = Identifier.tryParse(table);
            if (id == null || !Files.isRegularFile(LootTables.packFile(id))) continue;
            JsonObject json = LootTables.readFile(LootTables.packFile(id));
            Path tables = root.resolve("data").resolve(id.getNamespace());
            if (elsewhere) writeJson(staged(tables.resolve(LootTables.FOLDER).resolve(id.getPath() + ".json"), moves), json);
            if (options.bothFormats)
                writeJson(staged(tables.resolve(LootTables.OTHER_FOLDER).resolve(id.getPath() + ".json"), moves), LootTables.otherFormat(json));
        }
    }

    /** Zips already-staged files under their final paths relative to {@code folder}. */
    static void writeArchive(Path folder, Path archive, List<Path[]> stagedEntries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive))) {
            // Entries are sorted by target path, so the same set of files always yields the same
            // entry order.
            for (Path[] entry : stagedEntries.stream().sorted(Comparator.comparing(move -> move[1])).toList()) {
                // ZIP entry names always use forward slashes, even on Windows.
                String name = folder.relativize(entry[1]).toString().replace('\\', '/');
                out.putNextEntry(new ZipEntry(name));
                Files.copy(entry[0], out);
                out.closeEntry();
            }
        }
    }

    /** Writes a {@code pack.mcmeta} into the folder unless it already has one. */
    static void ensurePackMeta(Path root, boolean bothFormats) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (Files.exists(meta)) {
            return;
        }
        Files.createDirectories(root);
        writeJson(meta, packMeta(bothFormats));
    }

    /**
     * Keep the not-ignored, not-cut cells of a tile, resolving the {@code air}
     * policy: keep all air, none, or only air below a solid block.
     */
    public static boolean[] cellsToWrite(StructureProject project, Tile tile, Cutouts cutouts, int ox, int oz) {
        boolean[] keep = new boolean[tile.cells.length];
        boolean[] ignored = new boolean[tile.palette.size()];
        BitSet cut = cutouts.tileMask(ox, oz, tile.sizeX, tile.sizeY, tile.sizeZ);
        Set<String> ignoredIds = new HashSet<>(project.ignoreBlocks);
        for (int i = 0; i < tile.palette.size(); i++) {
            ignored[i] = ignoredIds.contains(BlockStates.blockId(tile.palette.get(i)));
        }
        for (int z = 0; z < tile.sizeZ; z++) {
            for (int x = 0; x < tile.sizeX; x++) {
                boolean covered = false;
                for (int y = tile.sizeY - 1; y >= 0; y--) {
                    int cell = tile.cell(x, y, z);
                    int index = tile.cells[cell] & 0xFFFF;
                    // The cut mask is indexed column by column with y fastest, which differs from
                    // the tile's own cell order.
                    if (ignored[index] || cut.get((x + tile.sizeX * z) * tile.sizeY + y)) {
                        continue;
                    }
                    // Palette index 0 is treated as air here.
                    if (index != 0) {
                        keep[cell] = true;
                        covered = true;
                    } else keep[cell] = switch (project.air) {
                        case "keep" -> true;
                        case "none" -> false;
                        // In the default air policy, air is kept only once a kept block lies above
                        // it in this column, because the scan runs from the top down.
                        default -> covered;
                    };
                }
            }
        }
        return keep;
    }

    /** The entities surviving every filter, in template coordinates. */
    static List<Tile.EntityData> entitiesToWrite(Tile tile, Cutouts cutouts, Markers markers, StructureProject.SaveOptions options, int ox, int oz) {
        List<Tile.EntityData> entities = new ArrayList<>();
        if (!options.entities) return entities;
        for (Tile.EntityData entity : tile.entities) {
            double x = ox + entity.x();
            double z = oz + entity.z();
            if (cutouts.isCut((int) Math.floor(x), (int) Math.floor(entity.y()), (int) Math.floor(z))) continue;
            CompoundTag data = entity.tag();
            String type = data.getStringOr("id", "");
            if (!markers.keeps(type, x, entity.y(), z)) continue;
            Markers.EntityMark mark = markers.entity(type, x, entity.y(), z);
            entities.add(mark == null || mark.data == null ? entity : new Tile.EntityData(
                    entity.x(), entity.y(), entity.z(), EntityEdits.published(data, mark)));
        }
        return entities;
    }

    private static void writeTemplate(Path file, StructureProject project, Tile tile, boolean[] keep, Cutouts cutouts, Markers markers, int ox, int oz, @Nullable Jigsaw jigsaw) throws IOException {
        StructureProject.SaveOptions options = project.save;
        // The jigsaw replaces whatever the chosen cell holds. It is never counted with the kept
        // blocks.
        int jigsawCell = jigsaw == null ? -1 : tile.cell(jigsaw.x(), jigsaw.y(), jigsaw.z());
        // Palette: every kept state, followed by the jigsaw state when there is one.
        int[] remap = new int[tile.palette.size()];
        Arrays.fill(remap, -1);
        List<String> palette = new ArrayList<>();
        int blocks = 0;
        for (int cell = 0; cell < keep.length; cell++) {
            if (!keep[cell] || cell == jigsawCell) continue;
            blocks++;
            int index = tile.cells[cell] & 0xFFFF;
            if (remap[index] == -1) {
                remap[index] = palette.size();
                palette.add(tile.palette.get(index));
            }
        }
        if (jigsaw != null) {
            blocks++;
            palette.add(jigsaw.state());
        }
        List<Tile.EntityData> entities = entitiesToWrite(tile, cutouts, markers, options, ox, oz);
        try (TemplateWriter writer = new TemplateWriter(file, tile.sizeX, tile.sizeY, tile.sizeZ, palette, blocks)) {
            for (int y = 0; y < tile.sizeY; y++) {
                for (int z = 0; z < tile.sizeZ; z++) {
                    for (int x = 0; x < tile.sizeX; x++) {
                        int cell = tile.cell(x, y, z);
                        if (cell == jigsawCell) {
                            writer.block(x, y, z, palette.size() - 1, jigsaw.nbt());
                        } else if (keep[cell]) {
                            writer.block(x, y, z, remap[tile.cells[cell] & 0xFFFF],
                                    tile.blockEntities.isEmpty() ? null : blockEntity(
                                            tile.blockEntities.get(cell), ox + x, y, oz + z, markers, options));
                        }
                    }
                }
            }
            writer.startEntities(entities.size());
            for (Tile.EntityData entity : entities) {
                writer.entity(entity.x(), entity.y(), entity.z(), entityData(entity.tag(), options));
            }
            writer.finish(SharedConstants.getCurrentVersion().dataVersion().version());
        }
    }

    /** The stored block entity with the marker data folded in: a container
     *  pointed at its loot table, or a spawner rebuilt from the mob list. */
    @Nullable
    static CompoundTag blockEntity(@Nullable CompoundTag original, int x, int y, int z, Markers markers, StructureProject.SaveOptions options) {
        if (original == null || !options.blockEntities) return null;
        Markers.Container container = options.loot ? markers.container(x, y, z) : null;
        if (container != null && container.usesTable()) {
            CompoundTag data = original.copy();
            // Leftover stored items and the stored seed are removed, so the table rolls fresh.
            data.remove("Items");
            data.remove("item");
            data.remove("LootTableSeed");
            data.putString("LootTable", container.table); // mutually exclusive with Items
            return data;
        }
        Markers.Spawner spawner = options.spawners ? markers.spawner(x, y, z) : null;
        if (spawner != null && spawner.custom()) {
            CompoundTag data = original.copy();
            ListTag potentials = new ListTag();
            for (Markers.Mob mob : spawner.mobs) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("weight", mob.weight());
                entry.put("data", spawnData(mob.id()));
                potentials.add(entry);
            }
            data.put("SpawnPotentials", potentials);
            // The first mob spawns first; the delay is reset to a short fixed value.
            data.put("SpawnData", spawnData(spawner.mobs.get(0).id()));
            // Spawner values are narrowed to short. Values above 32767 wrap around.
            data.putShort("Delay", (short) 20);
            data.putShort("MinSpawnDelay", (short) spawner.minDelay);
            data.putShort("MaxSpawnDelay", (short) spawner.maxDelay);
            data.putShort("SpawnCount", (short) spawner.count);
            data.putShort("MaxNearbyEntities", (short) spawner.maxNearby);
            data.putShort("RequiredPlayerRange", (short) spawner.playerRange);
            data.putShort("SpawnRange", (short) spawner.spawnRange);
            return data;
        }
        return original;
    }

    private static CompoundTag spawnData(String entity) {
        CompoundTag id = new CompoundTag();
        id.putString("id", entity);
        CompoundTag data = new CompoundTag();
        data.put("entity", id);
        return data;
    }

    /** Entity keys that tie an entity to players, leash anchors or other
     *  entities; removed when entities are cleaned. */
    private static final List<String> TIES = List.of("Owner", "Leash", "leash", "Gossips", "Brain", "AngryAt", "Trusted",
            "LoveCause", "ConversionPlayer");

    static CompoundTag entityData(CompoundTag original, StructureProject.SaveOptions options) {
        // When no option applies, the original tag is returned uncopied, so callers must not
        // modify it.
        if (!options.cleanEntities && !options.persistent) return original;
        CompoundTag data = original.copy();
        if (options.cleanEntities) TIES.forEach(data::remove);
        if (options.persistent) data.putBoolean("PersistenceRequired", true);
        return data;
    }

    private static JsonObject pool(String template) {
        JsonObject element = new JsonObject();
        element.addProperty("element_type", "minecraft:single_pool_element");
        element.addProperty("location", template);
        element.addProperty("projection", "rigid");
        element.addProperty("processors", "minecraft:empty");
        JsonObject entry = new JsonObject();
        entry.addProperty("weight", 1);
        entry.add("element", element);
        JsonArray elements = new JsonArray();
        elements.add(entry);
        JsonObject pool = new JsonObject();
        pool.addProperty("fallback", "minecraft:empty");
        pool.add("elements", elements);
        return pool;
    }

    /**
     * The jigsaw structure definition for a small or medium project: its biome
     * tag, generation step, terrain adaptation, start pool and start height.
     */
    private static JsonObject structure(StructureProject project) {
        StructureProject.Generation generation = project.generation;
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:jigsaw");
        json.addProperty("biomes", "#" + project.namespace() + ":has_structure/" + project.path());
        json.addProperty("step", generation.step);
        json.add("spawn_overrides", new JsonObject());
        json.addProperty("terrain_adaptation", generation.terrain);
        json.addProperty("start_pool", project.id + "/start");
        if ("medium".equals(project.tier())) json.addProperty("start_jigsaw_name", project.id + "/anchor");
        json.addProperty("size", 1);
        // On the surface, "embed" sinks the structure below the heightmap.
        JsonObject height = new JsonObject();
        boolean surface = "surface".equals(generation.height);
        // Worked example: on the surface with embed 2 and offset 0, the start is 1 - 2 + 0 = -1
        // relative to the heightmap.
        height.addProperty("absolute", surface ? 1 - project.embed + generation.offset : generation.offset + 1);
        json.add("start_height", height);
        if (surface) json.addProperty("project_start_to_heightmap", "WORLD_SURFACE_WG");
        json.addProperty("max_distance_from_center", 80);
        json.addProperty("use_expansion_hack", false);
        return json;
    }

    /** The definition of a mega structure: its tiles, size, absent tiles and
     *  placement options, read by the {@code realmcontrol:mega} structure type. */
    private static JsonObject megaStructure(StructureProject project, List<String> absent) {
        StructureProject.Generation generation = project.generation;
        JsonObject json = new JsonObject();
        json.addProperty("type", "realmcontrol:mega");
        json.addProperty("biomes", "#" + project.namespace() + ":has_structure/" + project.path());
        json.addProperty("step", generation.step);
        json.add("spawn_overrides", new JsonObject());
        json.addProperty("terrain_adaptation", "none");
        json.addProperty("tiles", project.id);
        JsonArray size = new JsonArray();
        for (int value : project.size) size.add(value);
        json.add("size", size);
        JsonArray missing = new JsonArray();
        absent.forEach(missing::add);
        json.add("absent", missing);
        json.addProperty("height", generation.height);
        json.addProperty("offset", generation.offset);
        json.addProperty("embed", project.embed);
        json.addProperty("foundation", generation.foundation);
        json.addProperty("foundation_block", generation.foundationBlock);
        json.addProperty("suppress_other_structures", generation.suppressOthers);
        return json;
    }

    private static JsonObject structureSet(StructureProject project) {
        return structureSet(project, project.id);
    }

    private static JsonObject structureSet(StructureProject project, String structureId) {
        StructureProject.Generation generation = project.generation;
        JsonObject entry = new JsonObject();
        entry.addProperty("structure", structureId);
        entry.addProperty("weight", 1);
        JsonArray structures = new JsonArray();
        structures.add(entry);
        JsonObject placement = new JsonObject();
        boolean mega = "mega".equals(project.tier());
        placement.addProperty("type", mega ? "realmcontrol:mega_spread" : "minecraft:random_spread");
        if (mega) {
            JsonArray size = new JsonArray();
            size.add(project.size[0]);
            size.add(project.size[2]);
            placement.add("size", size);
        }
        placement.addProperty("spacing", generation.spacing);
        placement.addProperty("separation", generation.separation);
        placement.addProperty("salt", generation.salt);
        // Only a lowered frequency is written; a disabled structure gets 0.
        float frequency = generation.enabled ? generation.frequency : 0F;
        // A frequency of 1 or more writes no frequency field, so the default placement applies.
        if (frequency < 1F) {
            placement.addProperty("frequency", frequency);
            placement.addProperty("frequency_reduction_method", "default");
        }
        if (!generation.exclusionSet.isBlank()) {
            JsonObject exclusion = new JsonObject();
            // Set ids are lower case, so a name typed with capitals still matches.
            exclusion.addProperty("other_set", generation.exclusionSet.toLowerCase(Locale.ROOT));
            exclusion.addProperty("chunk_count", generation.exclusionChunks);
            placement.add("exclusion_zone", exclusion);
        }
        JsonObject json = new JsonObject();
        json.add("structures", structures);
        json.add("placement", placement);
        return json;
    }

    private static JsonObject packMeta(boolean bothFormats) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "RealmControl structures");
        // With both formats on, older pack formats are declared as supported too.
        if (bothFormats) {
            JsonObject formats = new JsonObject();
            // Both formats declare a supported range from 15 to 999, alongside the current
            // version's exact min and max format.
            formats.addProperty("min_inclusive", 15);
            formats.addProperty("max_inclusive", 999);
            pack.add("supported_formats", formats);
        }
        PackFormat format = SharedConstants.getCurrentVersion().packVersion(PackType.SERVER_DATA);
        JsonArray version = new JsonArray();
        version.add(format.major());
        version.add(format.minor());
        pack.add("min_format", version);
        pack.add("max_format", version.deepCopy());
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    private static String templateFolder() {
        return "structure";
    }

    private static String otherTemplateFolder() {
        return "structures";
    }

    private record Jigsaw(int x, int y, int z, String state, CompoundTag nbt) {}

    @FunctionalInterface
    interface Commit {
        void run() throws IOException;
    }

    /** Creates a temporary file beside the target and records its final
     *  destination for the batch installer. No target is modified at this point. */
    static Path staged(Path target, List<Path[]> moves) throws IOException {
        Files.createDirectories(target.getParent());
        // Keeping the temporary file in the target's own folder lets install use an atomic rename.
        // A temp file in another folder could sit on a different volume.
        Path temp = Files.createTempFile(target.getParent(), ".realm-", ".tmp");
        // Each entry is {temporary file, final target}. copyToOtherFormat and the ZIP path both
        // depend on the newest entry being last.
        moves.add(new Path[] {temp, target});
        return temp;
    }

    private record InstalledFile(Path target, @Nullable Path backup) {}

    /** Installs a complete set or none of it. Existing files are hard-linked (or
     *  copied as a fallback) before replacement, stale files are moved aside, and
     *  a failed batch or commit hook restores every target already touched.
     *  Backups are deleted only after the hook succeeds. */
    static void install(List<Path[]> moves, List<Path> stale, Commit metadata) throws IOException {
        List<InstalledFile> installed = new ArrayList<>();
        try {
            for (Path[] move : moves) {
                Path temp = move[0];
                Path target = move[1];
                // Requiring a regular target rejects directories and links at the
                // target path instead of replacing them.
                Path backup = regularFileExists(target) ? backup(target, temp) : null;
                try {
                    replace(temp, target);
                } catch (IOException | RuntimeException failure) {
                    // The target has not changed yet, so its fresh backup would only be left
                    // behind as a stray file.
                    if (backup != null) removeTemp(backup);
                    throw failure;
                }
                installed.add(new InstalledFile(target, backup));
            }
            for (Path target : stale) {
                if (!regularFileExists(target)) continue;
                // The backup is created in the stale file's own folder, so the atomic move below
                // stays on one volume.
                Path backup = Files.createTempFile(target.getParent(), ".realm-", ".backup");
                try {
                    // Stale files are moved aside rather than deleted, so rollback can put them
                    // back with the same atomic move.
                    replace(target, backup);
                } catch (IOException | RuntimeException failure) {
                    removeTemp(backup);
                    throw failure;
                }
                installed.add(new InstalledFile(target, backup));
            }
            metadata.run();
        } catch (IOException | RuntimeException failure) {
            // Every rollback step is attempted even after one fails. Each rollback failure is
            // attached to the original failure as a suppressed exception.
            for (int i = installed.size() - 1; i >= 0; i--) {
                InstalledFile file = installed.get(i);
                try {
                    if (file.backup() == null) Files.deleteIfExists(file.target());
                    else replace(file.backup(), file.target());
                } catch (IOException | RuntimeException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
            }
            throw failure;
        }
        // This loop runs only after the hook has returned normally. A failure before this point
        // leaves every backup available for the rollback above.
        for (InstalledFile file : installed) {
            if (file.backup() != null) removeTemp(file.backup());
        }
    }

    /** Whether a regular file exists at the path; anything else there, such as a
     *  directory or a link, is rejected. */
    private static boolean regularFileExists(Path file) throws IOException {
        try {
            if (!Files.readAttributes(file, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).isRegularFile())
                throw new IOException("Expected a regular file at " + file);
            return true;
        } catch (NoSuchFileException missing) {
            return false;
        }
    }

    /** Prefers a same-volume hard link, then a streamed copy as a fallback. */
    private static Path backup(Path target, Path temp) throws IOException {
        // The backup sits beside the staged file, which was created beside the target, so the hard
        // link and the later atomic move stay on the same volume.
        Path backup = temp.resolveSibling(temp.getFileName() + ".backup");
        try {
            try {
                Files.createLink(backup, target);
            } catch (IOException | UnsupportedOperationException noLinks) {
                Files.copy(target, backup);
            }
            return backup;
        } catch (IOException | RuntimeException failure) {
            removeTemp(backup);
            throw failure;
        }
    }

    private static void replace(Path source, Path target) throws IOException {
        // ATOMIC_MOVE makes a reader see either the old file or the new one, never a partial one.
        // It fails rather than copying when source and target are on different volumes.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    static void discard(List<Path[]> moves) {
        for (Path[] move : moves) removeTemp(move[0]);
    }

    private static void removeTemp(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException | RuntimeException failure) {
            // A leftover temporary file must not change the operation's outcome.
            LOGGER.warn("Could not remove structure publish staging file {}", file, failure);
        }
    }

    static void writeJson(Path file, JsonObject json) throws IOException {
        Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
    }

    private static Outcome failure(String key, Object... args) {
        return new Outcome(false, KineticI18n.translatable(key, args));
    }

    private Publisher() {}
}
