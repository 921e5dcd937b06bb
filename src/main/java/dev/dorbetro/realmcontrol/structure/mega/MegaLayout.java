package dev.dorbetro.realmcontrol.structure.mega;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * The math of splitting a large build into tiles and groups: which group a tile belongs to, where a
 * group sits relative to the anchor chunk, which rotation the build uses, and how layout coordinates
 * map to world positions and back.
 */
public final class MegaLayout {

    /** The tile edge, in columns. */
    public static final int TILE = 32;

    /** One group is eight tiles square: 256 columns. */
    public static final int GROUP = 8 * TILE;

    /** The largest edge a build may have. */
    static final int MAX_DIMENSION = 4096;

    /** Chunks along one edge of a group. */
    private static final int GROUP_CHUNKS = GROUP / 16;

    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;

    /**
     * The layout column the anchor chunk sits over: the middle of the build rounded to a tile boundary,
     * capped at the build's size.
     */
    public final int anchorX;
    public final int anchorZ;

    record Bounds(int minX, int minZ, int endX, int endZ) {
    }

    public MegaLayout(int sizeX, int sizeY, int sizeZ) {
        // Sizes are clamped to at least 1, which keeps the tile counts and the span from sizeX - 1
        // non-negative.
        this.sizeX = Math.max(1, sizeX);
        this.sizeY = Math.max(1, sizeY);
        this.sizeZ = Math.max(1, sizeZ);
        this.anchorX = anchorOf(this.sizeX);
        this.anchorZ = anchorOf(this.sizeZ);
    }

    /** Half the size, rounded to the nearest tile multiple and capped at {@code size}. */
    static int anchorOf(int size) {
        // The sum is size / 2 + 16, then floored to a multiple of 32. For example, a size of 100
        // gives (50 + 16) / 32 * 32 = 64, and a size of 10 gives 0.
        return Math.min(size, (size / 2 + TILE / 2) / TILE * TILE);
    }

    public int tilesX() {
        // This is ceiling division, so a partial tile at the edge still counts. For example, a
        // size of 100 gives 4 tiles.
        return (sizeX + TILE - 1) / TILE;
    }

    public int tilesZ() {
        return (sizeZ + TILE - 1) / TILE;
    }

    /** The group column a tile column belongs to, in groups of {@link #GROUP} with the anchor centred in group 0. */
    public int groupX(int tileX) {
        // floorDiv keeps tiles left of the anchor in negative groups. For example, with anchorX 64
        // the group-0 span starts at -64, so tile 0 lands in group 0.
        return Math.floorDiv(tileX * TILE - (anchorX - GROUP / 2), GROUP);
    }

    public int groupZ(int tileZ) {
        return Math.floorDiv(tileZ * TILE - (anchorZ - GROUP / 2), GROUP);
    }

    public int minGroupX() {
        return groupX(0);
    }

    public int maxGroupX() {
        return groupX(tilesX() - 1);
    }

    public int minGroupZ() {
        return groupZ(0);
    }

    public int maxGroupZ() {
        return groupZ(tilesZ() - 1);
    }

    /**
     * The farthest a group may sit from the anchor, in chunks along either axis.
     */
    public int maxGroupOffset() {
        // Groups are 16 chunks wide, so this converts the farthest group index into a chunk
        // distance.
        return GROUP_CHUNKS * Math.max(Math.max(-minGroupX(), maxGroupX()), Math.max(-minGroupZ(), maxGroupZ()));
    }

    /**
     * A group's offset from the anchor chunk, in chunks, turned by {@code rotation}.
     */
    public static BlockPos groupOffset(Rotation rotation, int groupX, int groupZ) {
        return turn(new BlockPos(GROUP_CHUNKS * groupX, 0, GROUP_CHUNKS * groupZ), rotation);
    }

    /**
     * Maps a chunk offset from the anchor to the group starting there, undoing the rotation, or null when
     * the offset is not a group start or the group lies outside the build.
     */
    @Nullable
    BlockPos groupAtOffset(int x, int z, Rotation rotation) {
        // Java's % keeps the sign, but x % 16 is still 0 for any negative multiple of 16, so
        // negative group starts also pass.
        if (x % GROUP_CHUNKS != 0 || z % GROUP_CHUNKS != 0) return null;
        BlockPos group = turn(new BlockPos(x / GROUP_CHUNKS, 0, z / GROUP_CHUNKS), inverse(rotation));
        int groupX = group.getX();
        int groupZ = group.getZ();
        return groupX >= minGroupX() && groupX <= maxGroupX() && groupZ >= minGroupZ() && groupZ <= maxGroupZ()
                ? group : null;
    }

    /** The tiles a group owns, clipped to the build. */
    Bounds tilesInGroup(int groupX, int groupZ) {
        // Integer division truncates toward zero here, while groupX uses floorDiv; the Math.max(0,
        // ...) clip below hides this only when the start falls before tile 0.
        int firstTileX = (anchorX - GROUP / 2 + groupX * GROUP) / TILE;
        int firstTileZ = (anchorZ - GROUP / 2 + groupZ * GROUP) / TILE;
        return new Bounds(
                Math.max(0, firstTileX),
                Math.max(0, firstTileZ),
                Math.min(tilesX(), firstTileX + GROUP / TILE),
                Math.min(tilesZ(), firstTileZ + GROUP / TILE));
    }

    /**
     * The farthest, in chunks, that any column of the build plus {@code margin} blocks can sit from the
     * anchor, rounded up.
     */
    int anchorReach(int margin) {
        // Anchor-relative distances run from -anchor up to size - 1 - anchor, so the larger of the
        // two bounds the reach.
        int reach = Math.max(Math.max(anchorX, sizeX - 1 - anchorX), Math.max(anchorZ, sizeZ - 1 - anchorZ));
        // This converts blocks to chunks, rounding up. For example, a reach of 200 with a margin
        // of 64 gives (264 + 15) / 16 = 17.
        return (reach + margin + 15) / 16;
    }

    /**
     * The layout columns of the build that fall inside {@code target}, found by inverting the transform over
     * the box's corners. Returns the half-open range of layout columns, clipped to the build.
     */
    static Bounds columnsInBox(BlockPos origin, Rotation rotation, BoundingBox target, int sizeX, int sizeZ) {
        Rotation inverse = inverse(rotation);
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // The rotations are quarter turns, so the four transformed corners are enough to bound the
        // whole box.
        for (int x : new int[]{target.minX(), target.maxX()}) {
            for (int z : new int[]{target.minZ(), target.maxZ()}) {
                BlockPos local = turn(new BlockPos(x - origin.getX(), 0, z - origin.getZ()), inverse);
                minX = Math.min(minX, local.getX());
                minZ = Math.min(minZ, local.getZ());
                maxX = Math.max(maxX, local.getX());
                maxZ = Math.max(maxZ, local.getZ());
            }
        }
        return new Bounds(
                Math.max(0, minX), Math.max(0, minZ),
                Math.min(sizeX, maxX + 1), Math.min(sizeZ, maxZ + 1));
    }

    /** Every group coordinate the build touches. */
    public List<int[]> groups() {
        List<int[]> out = new ArrayList<>();
        for (int groupX = minGroupX(); groupX <= maxGroupX(); groupX++) {
            for (int groupZ = minGroupZ(); groupZ <= maxGroupZ(); groupZ++) {
                out.add(new int[]{groupX, groupZ});
            }
        }
        return out;
    }

    /**
     * The rotation every group of one build shares, derived from the world seed and the anchor chunk.
     */
    public static Rotation rotation(long seed, int chunkX, int chunkZ) {
        // The seed of 0 is overwritten at once by setLargeFeatureSeed, so the rotation depends
        // only on the world seed and the anchor chunk.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(seed, chunkX, chunkZ);
        return Rotation.getRandom(random);
    }

    /**
     * The world position a layout coordinate lands on once the build is anchored at {@code originChunk},
     * at height {@code originY}, turned by {@code rotation}.
     */
    public BlockPos world(ChunkPos originChunk, int originY, Rotation rotation, int lx, int ly, int lz) {
        BlockPos local = new BlockPos(lx - anchorX, ly, lz - anchorZ);
        // Rotation turns about the anchor column, which sits at the anchor chunk's minimum corner.
        return turn(local, rotation).offset(originChunk.getMinBlockX(), originY, originChunk.getMinBlockZ());
    }

    /** The layout coordinate a world position corresponds to. */
    public BlockPos local(BlockPos worldAnchor, Rotation rotation, BlockPos world) {
        BlockPos rotated = world.subtract(worldAnchor);
        // local undoes world: it subtracts the anchor, rotates back, then restores the anchor
        // offset.
        BlockPos unrotated = turn(rotated, inverse(rotation));
        return unrotated.offset(anchorX, 0, anchorZ);
    }

    /** The world footprint a build occupies once placed. */
    public BoundingBox footprint(ChunkPos originChunk, int originY, Rotation rotation) {
        BlockPos lo = world(originChunk, originY, rotation, 0, 0, 0);
        // fromCorners orders the corners, so the result is still a valid box after the rotation
        // swaps min and max.
        BlockPos hi = world(originChunk, originY, rotation, sizeX - 1, sizeY - 1, sizeZ - 1);
        return BoundingBox.fromCorners(lo, hi);
    }

    /** The world footprint of one tile. */
    public BoundingBox tileBox(ChunkPos originChunk, int originY, Rotation rotation, int tileX, int tileZ) {
        int lx = tileX * TILE;
        int lz = tileZ * TILE;
        BlockPos lo = world(originChunk, originY, rotation, lx, 0, lz);
        // The edge tile is clipped to the build, so a tile past the end never reaches outside the
        // footprint.
        BlockPos hi = world(originChunk, originY, rotation, Math.min(sizeX, lx + TILE) - 1, sizeY - 1,
                Math.min(sizeZ, lz + TILE) - 1);
        return BoundingBox.fromCorners(lo, hi);
    }

    public static int chunkX(ChunkPos c) {
        return c.x();
    }

    public static int chunkZ(ChunkPos c) {
        return c.z();
    }

    static BlockPos turn(BlockPos pos, Rotation rotation) {
        return StructureTemplate.transform(pos, Mirror.NONE, rotation, BlockPos.ZERO);
    }

    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            // NONE and CLOCKWISE_180 are their own inverses.
            default -> rotation;
        };
    }
}
