// Stand-in for the game's server: the members this project calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import dev.dorbetro.kineticcore.api.runtime.KineticPlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server on a world folder, with its three dimensions, each of one biome. Making it loads the data
 * packs: biome tags, template pools, structures, structure sets and loot tables.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final long seed;
    private final StructureTemplateManager structureManager =
            new StructureTemplateManager(this::packRoots, BuiltInRegistries.BLOCK);
    private final RegistryAccess registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList players = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PackRepository packRepository;
    private final ResourceManager resourceManager;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.seed = seed;
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        registries.put(biomes);
        Registry<StructureTemplatePool> pools = new Registry<>(Registries.TEMPLATE_POOL);
        registries.put(pools);
        Registry<Structure> structures = new Registry<>(Registries.STRUCTURE);
        registries.put(structures);
        Registry<StructureSet> structureSets = new Registry<>(Registries.STRUCTURE_SET);
        registries.put(structureSets);
        addLevel(Level.OVERWORLD, biomes.add(Identifier.withDefaultNamespace("plains"), new Biome()));
        addLevel(Level.NETHER, biomes.add(Identifier.withDefaultNamespace("nether_wastes"), new Biome()));
        addLevel(Level.END, biomes.add(Identifier.withDefaultNamespace("the_end"), new Biome()));
        packRepository = new PackRepository(this::findPacks);
        resourceManager = new ResourceManager(packRepository);
        // The game's own pack tags each dimension's biomes.
        TagLoader.bind(resourceManager, biomes, Map.of(
                Identifier.withDefaultNamespace("is_overworld"), List.of("plains"),
                Identifier.withDefaultNamespace("is_nether"), List.of("nether_wastes"),
                Identifier.withDefaultNamespace("is_end"), List.of("the_end")));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, registries);
        RegistryDataLoader.load(resourceManager, pools, json -> StructureTemplatePool.DIRECT_CODEC.parse(ops, json));
        RegistryDataLoader.load(resourceManager, structures, json -> Structure.DIRECT_CODEC.parse(ops, json));
        RegistryDataLoader.load(resourceManager, structureSets, json -> StructureSet.DIRECT_CODEC.parse(ops, json));
        reloadableRegistries = ReloadableServerRegistries.load(resourceManager);
    }

    private void addLevel(ResourceKey<Level> key, Holder<Biome> biome) {
        levels.put(key, new ServerLevel(this, key, new ChunkGenerator(new BiomeSource(Set.of(biome)))));
    }

    /** The players logged in. */
    public PlayerList getPlayerList() {
        return players;
    }

    /** Runs the task at once when called from the server's tick, else on the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Queues the task for the start of the next tick, also when called from the server's tick. */
    public void schedule(Runnable task) {
        nextTick.add(task);
    }

    /** Advances the server by one tick: runs the tasks scheduled before it and the queued tasks, then the work. */
    public void tick(Runnable work) {
        thread = Thread.currentThread();
        try {
            for (int due = nextTick.size(); due > 0; due--) {
                nextTick.remove().run();
            }
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            work.run();
        } finally {
            thread = null;
        }
    }

    /** A path inside the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    /** The structure templates of the server's data packs. */
    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    /** The data packs' root folders, the winning pack first. */
    private List<Path> packRoots() {
        List<Path> roots = new ArrayList<>();
        packRepository.getSelectedPacks().forEach(pack -> roots.addFirst(pack.root()));
        return roots;
    }

    /**
     * The data packs, lowest priority first: the platform's ({@code <config>/kineticcore/datapack/data/<name>/},
     * id {@code <name>}), then the world's ({@code <world>/datapacks/<name>/}, id {@code file/<name>}), each by name.
     */
    private List<Pack> findPacks() {
        List<Pack> packs = new ArrayList<>(Pack.folders(
                KineticPlatform.configDirectory().resolve("kineticcore").resolve("datapack").resolve("data"), ""));
        packs.addAll(Pack.folders(getWorldPath(LevelResource.DATAPACK_DIR), "file/"));
        return packs;
    }

    /** The server's data packs. */
    public PackRepository getPackRepository() {
        return packRepository;
    }

    /** The files of the server's data packs. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The registries the data packs fill apart from the world's: the loot tables. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    /** The world seed. */
    public long getWorldSeed() {
        return seed;
    }

    /** The world's registries. */
    public RegistryAccess registryAccess() {
        return registries;
    }

    /** The level of a dimension, null when it is not loaded. */
    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** The overworld. */
    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Every loaded level. */
    public Iterable<ServerLevel> getAllLevels() {
        // A copy, where the game returns the live view of its levels map.
        List<ServerLevel> all = new ArrayList<>(levels.values());
        return all;
    }
}
