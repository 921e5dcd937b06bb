// Stand-in for the game's version constants: the members this project calls.
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;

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
        /** The pack format of this version for a kind of pack: data packs are at 81.0, as for data version 4440. */
        public PackFormat packVersion(PackType type) {
            // Data packs only; the game also versions resource packs.
            return switch (type) {
                case SERVER_DATA -> new PackFormat(81, 0);
            };
        }
    }

    /** The data version saved with world data. */
    public record DataVersion(int version) {
    }
}
