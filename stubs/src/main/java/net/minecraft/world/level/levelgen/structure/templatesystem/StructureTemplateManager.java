// Stand-in for the game's structure template manager: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/**
 * Loads structure templates from the data packs' {@code data/<namespace>/structure/<path>.nbt} files
 * (gzip NBT), the first pack holding the file winning, and keeps each id's result, found or not.
 */
public class StructureTemplateManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<Identifier, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    private final Supplier<List<Path>> packs;
    private final HolderGetter<Block> blockLookup;

    /** A manager reading the pack roots {@code packs} gives (folders holding {@code data/}). */
    public StructureTemplateManager(Supplier<List<Path>> packs, HolderGetter<Block> blockLookup) {
        this.packs = packs;
        this.blockLookup = blockLookup;
    }

    /** The template of an id, loaded on first use; empty when no pack has it or it cannot be read. */
    public Optional<StructureTemplate> get(Identifier id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    private Optional<StructureTemplate> tryLoad(Identifier id) {
        for (Path pack : packs.get()) {
            Path file = pack.resolve("data").resolve(id.getNamespace()).resolve("structure").resolve(id.getPath() + ".nbt");
            if (Files.isRegularFile(file)) {
                try {
                    StructureTemplate template = new StructureTemplate();
                    // The tag is read as stored; the game first upgrades files saved by older
                    // versions with the data fixer.
                    template.load(blockLookup, NbtIo.readCompressed(file));
                    return Optional.of(template);
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Couldn't load structure {} from {}", id, file, e);
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }
}
