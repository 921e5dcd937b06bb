// Stand-in for the game's server level: the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * A dimension of the server's world, blocks y -64 to 319, kept in memory: blocks and block entities chunk by
 * chunk, entities by UUID once added. The stand-in game schedules no block or fluid ticks.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final PalettedContainerFactory containerFactory = new PalettedContainerFactory();
    private final RandomSource random;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, server.registryAccess());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        // Seeded from the world and dimension, where the game's level random gets a fresh seed.
        this.random = RandomSource.create(server.getWorldSeed() ^ dimension.identifier().hashCode());
    }

    /** The server. */
    public MinecraftServer getServer() {
        return server;
    }

    /** The world seed. */
    @Override
    public long getSeed() {
        return server.getWorldSeed();
    }

    /** The level's chunks and generator. */
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The server's structure templates. */
    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    /** The level's structure starts and references. */
    public StructureManager structureManager() {
        return structureManager;
    }

    /**
     * Every dimension spans y -64 to 319 here, where the game's nether and end span 0 to 255.
     */
    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    /** The block at a position, generating its chunk when needed; air outside the level. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Air outside the height range, where the game gives void air.
        return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState()
                : getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags);
        // True even when nothing changed, where the game returns false.
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the type, counts any non-air block and loads the chunk, where the game reads
        // that type's heightmap and gives the minimum y when unloaded.
        ChunkAccess chunk = getChunk(x >> 4, z >> 4);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (!chunk.getBlockState(cursor.set(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return getMinY();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    /** Whether the chunk holding the block is loaded. */
    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL);
    }

    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status) {
        return chunkSource.getChunk(chunkX, chunkZ, status);
    }

    /** The block entity at a position, loading its chunk; null outside the level or when there is none. */
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** Keeps a block entity at its position, when the block there has block entities. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) {
            getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockEntity(blockEntity);
        }
    }

    /** Drops the block entity at a position. */
    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunk(pos.getX() >> 4, pos.getZ() >> 4).removeBlockEntity(pos);
        }
    }

    /** Adds an entity and its riders; false when it was taken out or an entity with its UUID is here. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) {
            Entity present = entities.get(entity.getUUID());
            if (entity.isRemoved() || present != null && !present.isRemoved()) {
                return false;
            }
            entities.put(entity.getUUID(), entity);
        }
        // Riders are added too, where the game leaves that to addFreshEntityWithPassengers.
        entity.getPassengers().forEach(this::addFreshEntity);
        return true;
    }

    /** The entities here, in the order they were added. */
    public Iterable<Entity> getAllEntities() {
        synchronized (entities) {
            entities.values().removeIf(Entity::isRemoved);
            return new ArrayList<>(entities.values());
        }
    }

    /** The entities whose box meets the area, except one, that the predicate keeps. */
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && entity.getBoundingBox().intersects(area) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** The entity with the session id, null when it is not here. */
    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /** The entity with the UUID, null when it is not here. */
    @Nullable
    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            Entity entity = entities.get(uuid);
            return entity == null || entity.isRemoved() ? null : entity;
        }
    }

    /** Whether the entities of a chunk (a packed chunk position) are loaded: they load with the chunk. */
    public boolean areEntitiesLoaded(long chunkPos) {
        ChunkPos pos = ChunkPos.unpack(chunkPos);
        return hasChunk(pos.x(), pos.z());
    }

    /** The level's border. */
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The level's random, seeded from the world seed and the dimension. */
    public RandomSource getRandom() {
        return random;
    }

    /** The scheduled block ticks: none in the stand-in game. */
    public LevelTickAccess<Block> getBlockTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    /** The scheduled fluid ticks: none in the stand-in game. */
    public LevelTickAccess<FluidState> getFluidTicks() {
        return BlackholeTickAccess.emptyLevelList();
    }

    /** Makes the storage of chunk sections. */
    public PalettedContainerFactory palettedContainerFactory() {
        return containerFactory;
    }

    /** The biome of a 4 by 4 by 4 cell, from the generator's biome source. */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState().sampler());
    }
}
