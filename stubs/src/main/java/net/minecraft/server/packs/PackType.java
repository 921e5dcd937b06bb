// Stand-in for the game's pack types: the members this project calls.
package net.minecraft.server.packs;

/** What a pack holds; the stand-in has data packs only. */
public enum PackType {
    /** Data packs: their files lie under {@code data/<namespace>/}. */
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    /** The folder of a pack root that holds the namespaces. */
    public String getDirectory() {
        return directory;
    }
}
