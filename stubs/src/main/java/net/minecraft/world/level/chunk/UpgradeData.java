// Stand-in for the game's chunk upgrade data: the members this project calls.
package net.minecraft.world.level.chunk;

/** What a chunk saved by an older version still needs upgraded; the stand-in world needs nothing. */
public final class UpgradeData {
    /** Nothing to upgrade. */
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
