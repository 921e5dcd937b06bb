// Stand-in for the game's version constants: the members this project calls.
package net.minecraft;

/** The running game version. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("1.21.8", new DataVersion(4440));

    private SharedConstants() {
    }

    /** The running version. */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    /** A game version: its name and data version. */
    public record WorldVersion(String name, DataVersion dataVersion) {
    }

    /** The data version saved with world data. */
    public record DataVersion(int version) {
    }
}
