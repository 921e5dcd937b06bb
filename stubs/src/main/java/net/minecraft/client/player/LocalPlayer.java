// Stand-in for the game's local player: the members this project calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The player this client plays as, in a client level, with a view direction the host sets.
 * {@link #pick} casts a real ray through the level's blocks, each non-air block a full cube.
 */
public class LocalPlayer extends Player {
    /**
     * Fixed at the standing height here, unlike the game, which lowers the eyes while crouching or
     * swimming.
     */
    private static final double EYE_HEIGHT = 1.62;

    /** The player's connection to the server. */
    public final ClientPacketListener connection;
    private float yRot;
    private float xRot;

    public LocalPlayer(ClientLevel level) {
        super(level);
        connection = new ClientPacketListener(new Connection());
    }

    /** Turns the player: degrees, 0 facing south (+Z), 90 facing west. */
    public void setYRot(float degrees) {
        yRot = degrees;
    }

    /** Tilts the view: degrees, positive looking down. */
    public void setXRot(float degrees) {
        xRot = degrees;
    }

    /** The unit vector the player looks along. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here; the game blends the view between the previous and current
        // tick's rotation.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The position of the player's eyes. */
    public Vec3 getEyePosition(float partialTick) {
        // This also ignores partialTick, where the game interpolates the position between ticks.
        return new Vec3(getX(), getY() + EYE_HEIGHT, getZ());
    }

    /**
     * The first block face met by a ray from the eyes along the view, up to {@code distance}
     * blocks; fluids stop it only when {@code includeFluids} is set. A miss ends at the ray's end.
     */
    public HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 delta = getViewVector(partialTick).scale(distance);
        Vec3 to = from.add(delta);
        double[] start = {from.x, from.y, from.z};
        double[] step = {delta.x, delta.y, delta.z};
        int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
        Direction[] entered = {
            delta.x > 0 ? Direction.WEST : Direction.EAST,
            delta.y > 0 ? Direction.DOWN : Direction.UP,
            delta.z > 0 ? Direction.NORTH : Direction.SOUTH};
        if (stops(new BlockPos(cell[0], cell[1], cell[2]), includeFluids)) {
            // The eyes are inside a block: it is hit where the ray starts.
            return new BlockHitResult(from, nearest(-delta.x, -delta.y, -delta.z),
                    new BlockPos(cell[0], cell[1], cell[2]));
        }
        double[] next = new double[3];
        double[] each = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            double length = Math.abs(step[axis]);
            each[axis] = length == 0 ? Double.POSITIVE_INFINITY : 1 / length;
            double edge = step[axis] > 0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
            next[axis] = length == 0 ? Double.POSITIVE_INFINITY : edge / length;
        }
        while (true) {
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            double t = next[axis];
            if (t > 1) {
                return BlockHitResult.miss(to, nearest(-delta.x, -delta.y, -delta.z),
                        BlockPos.containing(to.x, to.y, to.z));
            }
            cell[axis] += step[axis] > 0 ? 1 : -1;
            next[axis] += each[axis];
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (stops(pos, includeFluids)) {
                return new BlockHitResult(from.add(delta.scale(t)), entered[axis], pos);
            }
        }
    }

    private boolean stops(BlockPos pos, boolean includeFluids) {
        BlockState state = ((ClientLevel) level()).getBlockState(pos);
        boolean fluid = state.is(Blocks.WATER) || state.is(Blocks.LAVA);
        return !state.isAir() && (includeFluids || !fluid);
    }

    /** The direction closest to the vector x, y, z. */
    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double most = Double.NEGATIVE_INFINITY;
        for (Direction direction : Direction.values()) {
            double dot = x * direction.getStepX() + y * direction.getStepY() + z * direction.getStepZ();
            if (dot > most) {
                most = dot;
                best = direction;
            }
        }
        return best;
    }
}
