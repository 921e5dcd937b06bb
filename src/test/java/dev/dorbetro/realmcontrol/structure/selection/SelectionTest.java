/*
 * Checks Selection's problem keys for an incomplete, too wide or out-of-height region, how a box
 * grows when one face is pushed, and that a selection survives a write and read through a
 * NetworkBuffer.
 */
package dev.dorbetro.realmcontrol.structure.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.dorbetro.kineticcore.api.network.NetworkBuffer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class SelectionTest {
    @Test
    void reportsItsProblems() {
        Selection selection = new Selection();
        selection.a = new BlockPos(0, 60, 0);
        // With only corner a set, the region is reported incomplete.
        assertEquals("msg.realmcontrol.structure.selection.incomplete", Selection.problem(selection.region()));
        // On x, corners 0 and MAX_FOOTPRINT are too wide, while MAX_FOOTPRINT - 1 passes below.
        selection.b = new BlockPos(Selection.MAX_FOOTPRINT, 70, 5);
        assertEquals("msg.realmcontrol.structure.selection.too_wide", Selection.problem(selection.region()));
        selection.b = new BlockPos(Selection.MAX_FOOTPRINT - 1, 70, 5);
        assertNull(Selection.problem(selection.region(), -64, 320));
        // The region spans y 60 to 70, so a lowest allowed y of 61 leaves its bottom layer out of
        // bounds.
        assertEquals("msg.realmcontrol.structure.selection.out_of_bounds", Selection.problem(selection.region(), 61, 320));
        // The far corner would pass Integer.MAX_VALUE on x, and fromOrigin answers null.
        assertNull(Selection.fromOrigin(new int[] {Integer.MAX_VALUE - 5, 0, 0}, new int[] {10, 1, 1}));
    }

    @Test
    void boxPushMovesOneFace() {
        // Corners are given highest first; pushing SOUTH by 16 moves only the far z face from 5 to
        // 21.
        Selection.Box box = Selection.Box.of(new BlockPos(5, 5, 5), new BlockPos(0, 0, 0));
        assertEquals(Selection.Box.of(new BlockPos(0, 0, 0), new BlockPos(5, 5, 21)), box.push(Direction.SOUTH, 16));
        assertEquals(Selection.Box.of(new BlockPos(0, -1, 0), new BlockPos(5, 5, 5)), box.push(Direction.DOWN, 1));
    }

    @Test
    void roundTripsThroughItsNetworkForm() {
        Selection selection = new Selection();
        selection.a = new BlockPos(-3, 64, 9);
        selection.cutA = new BlockPos(1, 2, 3);
        selection.cutouts.add(Selection.Box.of(new BlockPos(1, 1, 1), new BlockPos(-2, 5, 0)));
        NetworkBuffer out = new NetworkBuffer();
        selection.write(out);
        Selection back = Selection.read(new NetworkBuffer(out.toByteArray()));
        assertEquals(selection.a, back.a);
        // Corner b was never set and stays null after the round trip.
        assertNull(back.b);
        assertEquals(selection.cutA, back.cutA);
        assertEquals(selection.cutouts, back.cutouts);
    }
}
