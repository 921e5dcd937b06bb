// Stand-in for the game's fluid state: the members this project calls.
package net.minecraft.world.level.material;

/** The fluid a block holds, if any. */
public final class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState(true);
    /** A still or flowing fluid. */
    public static final FluidState FLUID = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) {
        this.empty = empty;
    }

    /** Whether the block holds no fluid. */
    public boolean isEmpty() {
        return empty;
    }

    /** The fluid's height within its block: none for no fluid, a source's 8/9 otherwise. */
    public float getOwnHeight() {
        // Flowing fluid also gets 8/9 here; the game lowers it.
        return empty ? 0F : 8F / 9F;
    }
}
