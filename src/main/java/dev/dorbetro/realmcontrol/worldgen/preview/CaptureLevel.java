/*
 * Lets a chunk generator run against a fake world so that its block, block-entity and entity
 * output can be collected instead of placed in the live level. The constructor builds a
 * WorldGenLevel proxy whose calls all arrive at invoke, which dispatches on parameter and return
 * types to the private capture methods. Reads come from blocks already written and otherwise from
 * lazily cached base noise columns; writes go into the written and blockEntities maps, which
 * callers read back through the accessors. Chunks handed out are CapturedChunk instances that
 * share the same maps, so writes through a chunk and through the level meet in one place. In
 * import mode the capture enforces size caps and rejects calls it cannot model by throwing
 * StructureSampler.ImportFailure.
 */
package dev.dorbetro.realmcontrol.worldgen.preview;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/** Proxies a {@link WorldGenLevel} so a {@link ChunkGenerator} can write into an in-memory capture.
 * Reads fall back to the generator's base terrain; writes, block entities and entities are recorded. */
final class CaptureLevel implements InvocationHandler {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final RandomSource random;
    private final long seed;
    private final boolean forImport;
    /**
     * Blocks placed so far, keyed by BlockPos.asLong; an entry here always shadows the base
     * terrain at that position.
     */
    private final Long2ObjectOpenHashMap<BlockState> written = new Long2ObjectOpenHashMap<>();
    /**
     * Base noise columns cached per x/z, keyed by the packed position with y forced to 0 so every
     * height in a column shares one entry.
     */
    private final Long2ObjectOpenHashMap<NoiseColumn> terrain = new Long2ObjectOpenHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /**
     * Memoises CapturedChunk instances so repeated lookups of one chunk position return the same
     * object.
     */
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
    private final WorldGenLevel proxy;
    private final BiomeManager biomes;

    CaptureLevel(ServerLevel level, ChunkGenerator generator, RandomState randomState,
                 long seed, boolean forImport) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.seed = seed;
        this.forImport = forImport;
        this.random = RandomSource.create(seed);
        this.proxy = (WorldGenLevel) Proxy.newProxyInstance(
                WorldGenLevel.class.getClassLoader(), new Class<?>[]{WorldGenLevel.class}, this);
        // Built over the proxy, so the biome manager's noise-biome lookups come back through
        // invoke and are answered by the generator's biome source.
        this.biomes = new BiomeManager(proxy, BiomeManager.obfuscateSeed(seed));
    }

    WorldGenLevel level() {
        return proxy;
    }

    Long2ObjectOpenHashMap<BlockState> written() {
        return written;
    }

    Map<Long, BlockEntity> blockEntities() {
        return blockEntities;
    }

    List<Entity> entities() {
        return entities;
    }

    static boolean isContainer(BlockEntity blockEntity) {
        return blockEntity instanceof Container;
    }

    /** A tag holding only the registry id of the block entity's type. */
    static CompoundTag idTag(BlockEntity blockEntity) {
        var tag = new CompoundTag();
        var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }

    static CompoundTag idTag(Entity entity) {
        var tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        return tag;
    }

    private BlockState state(BlockPos pos) {
        BlockState placed = written.get(pos.asLong());
        if (placed != null) return placed;
        // Packing with y set to 0 gives one cache key per column, for example (5, 70, -3) and (5,
        // 12, -3) share the key of (5, 0, -3).
        long column = BlockPos.asLong(pos.getX(), 0, pos.getZ());
        NoiseColumn noise = terrain.get(column);
        if (noise == null) {
            // In import mode, sampling stops with a limit failure once 262,144 distinct columns
            // are cached; an already cached column is still served.
            if (forImport && terrain.size() >= 262_144) throw new StructureSampler.ImportFailure("limit");
            noise = generator.getBaseColumn(pos.getX(), pos.getZ(), level, randomState);
            terrain.put(column, noise);
        }
        return noise.getBlock(pos.getY());
    }

    private boolean set(BlockPos pos, BlockState state) {
        // Import mode accepts only y from getMinY to getMaxY inclusive, and only coordinates that
        // survive packing into a long and unpacking unchanged, so that each stored key maps back
        // to the same position.
        if (forImport
                && (pos.getY() < level.getMinY() || pos.getY() >= level.getMaxY() + 1
                || BlockPos.getY(pos.asLong()) != pos.getY()
                || BlockPos.getX(pos.asLong()) != pos.getX()
                || BlockPos.getZ(pos.asLong()) != pos.getZ())) {
            throw new StructureSampler.ImportFailure("limit");
        }
        long key = pos.asLong();
        // The cap counts distinct positions, so overwriting an already captured position is
        // allowed even when the map is full.
        if (forImport && written.size() >= StructureSampler.MAX_CAPTURED_BLOCKS && !written.containsKey(key)) {
            throw new StructureSampler.ImportFailure("limit");
        }
        BlockState previous = written.put(key, state);
        // A kept block entity survives only if the same block is placed again and the new state
        // still has a block entity, in which case it gets the new state; for example, replacing a
        // chest with stone drops the chest's entity.
        BlockEntity kept = blockEntities.get(key);
        if (kept != null) {
            if (previous != null && previous.is(state.getBlock()) && state.hasBlockEntity())
                kept.setBlockState(state);
            else
                blockEntities.remove(key);
        }
        // Always reports success, because the capture never refuses a write other than by
        // throwing.
        return true;
    }

    /**
     * Returns a stored block entity or lazily creates one for a written state whose block is an
     * EntityBlock; positions known only from base terrain never get one.
     */
    BlockEntity blockEntity(BlockPos pos) {
        long key = pos.asLong();
        BlockEntity existing = blockEntities.get(key);
        if (existing != null) return existing;
        BlockState state = written.get(key);
        if (state == null || !state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock block)) return null;
        // The position is made immutable because callers may pass a mutable position that they
        // later change.
        BlockEntity created = block.newBlockEntity(pos.immutable(), state);
        if (created != null) putBlockEntity(created);
        return created;
    }

    private void putBlockEntity(BlockEntity entity) {
        long key = entity.getBlockPos().asLong();
        if (forImport && blockEntities.size() >= StructureSampler.MAX_CAPTURED_BLOCK_ENTITIES && !blockEntities.containsKey(key))
            throw new StructureSampler.ImportFailure("limit");
        blockEntities.put(key, entity);
    }

    /**
     * Hands out one memoised CapturedChunk per position; in import mode a new position beyond
     * MAX_CAPTURED_CHUNKS fails, while existing ones are still returned.
     */
    private ChunkAccess chunk(ChunkPos pos) {
        if (forImport && chunks.size() >= StructureSampler.MAX_CAPTURED_CHUNKS && !chunks.containsKey(pos))
            throw new StructureSampler.ImportFailure("limit");
        return chunks.computeIfAbsent(pos, CapturedChunk::new);
    }

    /** A ProtoChunk whose block and block-entity access goes through the capture. */
    private final class CapturedChunk extends ProtoChunk {
        CapturedChunk(ChunkPos pos) {
            super(pos, UpgradeData.EMPTY, level, level.palettedContainerFactory(), null);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return state(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return state(pos).getFluidState();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return blockEntity(pos);
        }

        @Override
        public void setBlockEntity(BlockEntity entity) {
            putBlockEntity(entity);
        }

        @Override
        public void removeBlockEntity(BlockPos pos) {
            CaptureLevel.this.blockEntities.remove(pos.asLong());
        }

        /**
         * Post-processing marks are discarded, since nothing later processes the captured chunk.
         */
        @Override
        public void markPosForPostprocessing(BlockPos pos) {
        }

        @Override
        public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
            // The previous state is read through the capture before the write, so it reflects
            // earlier writes or base terrain rather than the empty proto-chunk storage.
            BlockState previous = state(pos);
            CaptureLevel.this.set(pos, state);
            return previous;
        }

        /** Block-entity NBT is not captured; imports reject it. */
        @Override
        public void setBlockEntityNbt(CompoundTag entityTag) {
            if (forImport) throw new StructureSampler.ImportFailure("pieces");
        }
    }

    /**
     * Starts from the generator's base height and scans the 129 positions from top + 128 down to
     * top for the highest written non-air block; with top 64 and stone written at y 70, the result
     * is 71. Written air is ignored, and without a hit the base height is returned.
     */
    private int height(Heightmap.Types type, int x, int z) {
        int top = generator.getBaseHeight(x, z, type, level, randomState);
        var pos = new BlockPos.MutableBlockPos();
        for (int y = top + 128; y >= top; y--) {
            BlockState placed = written.get(pos.set(x, y, z).asLong());
            if (placed != null && !placed.isAir()) return y + 1;
        }
        return top;
    }

    @Override @SuppressWarnings({"rawtypes", "unchecked"})
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        // Object methods are answered without delegation: identity hash, identity equality, and a
        // fixed string for anything else such as toString.
        if (method.getDeclaringClass() == Object.class)
            return switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> self == args[0];
                default -> "RealmControl capture level";
            };

        // Methods are matched by their parameter and return types.
        Class<?>[] params = method.getParameterTypes();
        Class<?> result = method.getReturnType();
        int count = params.length;
        // For no-argument methods, the order of checks decides the answer: any long-returning
        // method yields the seed, and the remaining ones fall through to the real level by
        // reflection unless import mode rejects them first.
        if (count == 0) {
            if (RandomSource.class.isAssignableFrom(result)) return random;
            if (result == long.class) return seed;
            if (result == BiomeManager.class) return biomes;
            if (LevelTickAccess.class.isAssignableFrom(result)) return BlackholeTickAccess.emptyLevelList();
            if (List.class.isAssignableFrom(result)) return List.of();
            if (forImport
                    && (ChunkSource.class.isAssignableFrom(result) || result == MinecraftServer.class
                    || result == void.class)) {
                throw new StructureSampler.ImportFailure("pieces");
            }
            return method.invoke(level);
        }
        Class<?> first = params[0];
        // Chunk lookups are checked before the general BlockPos branch so that a chunk request
        // keyed by a position is not taken for a block-state query.
        if (ChunkAccess.class.isAssignableFrom(result)) {
            if (first == BlockPos.class) return chunk(ChunkPos.containing((BlockPos) args[0]));
            if (count >= 2 && first == int.class && params[1] == int.class)
                return chunk(new ChunkPos((Integer) args[0], (Integer) args[1]));
        }
        if (first == BlockPos.class) {
            BlockPos pos = (BlockPos) args[0];
            if (count == 1) {
                if (result == BlockState.class) return state(pos);
                if (result == FluidState.class) return state(pos).getFluidState();
                if (result == BlockEntity.class) return blockEntity(pos);
                if (result == DifficultyInstance.class) return new DifficultyInstance(Difficulty.NORMAL, 0, 0, 0);
            }
            if (count >= 2 && params[1] == BlockState.class && result == boolean.class)
                return set(pos, (BlockState) args[1]);
            // A position plus a boolean returning boolean is treated as a block removal, which the
            // capture records as air.
            if (count >= 2 && params[1] == boolean.class && result == boolean.class)
                return set(pos, AIR);
            if (count == 2 && params[1] == Predicate.class) {
                // The predicate's generic type argument decides whether it is tested against the
                // fluid state or the block state, because the erased parameter type alone does not
                // tell them apart.
                boolean fluid = method.getGenericParameterTypes()[1] instanceof ParameterizedType type
                        && type.getActualTypeArguments()[0] == FluidState.class;
                return ((Predicate) args[1]).test(fluid ? state(pos).getFluidState() : state(pos));
            }
            // Colour and int-valued position queries get fixed answers.
            if (count == 2 && params[1] == ColorResolver.class) return 0xFFFFFF;
            if (count == 2 && params[1] == int.class && result == int.class) return 15;
        }
        if (first == Heightmap.Types.class) {
            // With three arguments the height is returned as an int; with a type and a position it
            // is returned as a position at that column's computed height.
            if (count == 3) return height((Heightmap.Types) args[0], (Integer) args[1], (Integer) args[2]);
            if (count == 2 && args[1] instanceof BlockPos pos)
                return new BlockPos(pos.getX(), height((Heightmap.Types) args[0], pos.getX(), pos.getZ()), pos.getZ());
        }
        // Added entities are only recorded, and the proxy always reports success; in import mode
        // the count is capped at MAX_CAPTURED_ENTITIES.
        if (count == 1 && first == Entity.class && result == boolean.class) {
            if (forImport && entities.size() >= StructureSampler.MAX_CAPTURED_ENTITIES)
                throw new StructureSampler.ImportFailure("limit");
            entities.add((Entity) args[0]);
            return true;
        }
        if (count == 1 && first == BlockEntity.class && result == void.class) {
            putBlockEntity((BlockEntity) args[0]);
            return null;
        }
        // Noise biomes come straight from the generator's biome source.
        if (count == 3 && first == int.class && params[1] == int.class && params[2] == int.class
                && Holder.class.isAssignableFrom(result)) {
            return generator.getBiomeSource().getNoiseBiome(
                    (Integer) args[0], (Integer) args[1], (Integer) args[2], randomState.sampler());
        }
        // Full brightness everywhere.
        if (count == 2 && first == LightLayer.class) return 15;
        // Direction-based float queries get 1, and two-int boolean queries get true, so every
        // chunk column is reported as available.
        if (count == 2 && first == Direction.class && result == float.class) return 1f;
        if (count == 2 && first == int.class && params[1] == int.class && result == boolean.class) return true;
        if (List.class.isAssignableFrom(result)) return List.of();
        // Default interface methods run their own body on the proxy, so any calls they make come
        // back into this handler.
        if (method.isDefault()) return InvocationHandler.invokeDefault(self, method, args);
        // In import mode, any unmatched call that should return a value is refused rather than
        // given a guessed default.
        if (forImport && result != void.class)
            throw new StructureSampler.ImportFailure("pieces");
        return empty(result);
    }

    /**
     * Default returned for unmatched calls: null for reference types except lists, which get an
     * empty list, and zero or false for primitives; int falls through to the last line.
     */
    private static Object empty(Class<?> type) {
        if (!type.isPrimitive()) return List.class.isAssignableFrom(type) ? List.of() : null;
        if (type == boolean.class) return false;
        if (type == void.class) return null;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == long.class) return 0L;
        if (type == char.class) return (char) 0;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }
}
