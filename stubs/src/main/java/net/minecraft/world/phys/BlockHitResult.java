// Stand-in for the game's block hit result: the members this project calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray that met a block face, or a miss that ended at a block position. */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /** A hit on the face {@code direction} of the block at {@code pos}, at {@code location}. */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos) {
        this(location, direction, pos, false);
    }

    private BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss) {
        super(location);
        this.direction = direction;
        this.blockPos = pos.immutable();
        this.miss = miss;
    }

    /** A miss that ended at {@code location}. */
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, true);
    }

    /** The block hit, or the block the miss ended in. */
    public BlockPos getBlockPos() {
        return blockPos;
    }

    /** The face hit. */
    public Direction getDirection() {
        return direction;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
