package dev.dorbetro.realmcontrol.structure.mega;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Running totals of time spent placing mega parts: total nanoseconds, number of parts and the slowest
 * single part.
 */
public final class MegaStats {

    /**
     * Atomics let parallel generation threads record parts without locking; reads across the three
     * counters are not taken at the same instant.
     */
    private static final AtomicLong NANOS = new AtomicLong();
    private static final AtomicLong PARTS = new AtomicLong();
    private static final AtomicLong SLOWEST = new AtomicLong();

    private MegaStats() {
    }

    static void record(long nanos) {
        NANOS.addAndGet(nanos);
        PARTS.incrementAndGet();
        // accumulateAndGet with max keeps the slowest part correct even when updates race.
        SLOWEST.accumulateAndGet(nanos, Math::max);
    }

    public static long nanos() {
        return NANOS.get();
    }

    public static long parts() {
        return PARTS.get();
    }

    public static long slowestNanos() {
        return SLOWEST.get();
    }

    public static void reset() {
        NANOS.set(0);
        PARTS.set(0);
        SLOWEST.set(0);
    }
}
