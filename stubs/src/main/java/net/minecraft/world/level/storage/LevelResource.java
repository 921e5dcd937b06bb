// Stand-in for the game's world folder names: the members this project calls.
package net.minecraft.world.level.storage;

/** A file or folder inside the world folder. */
public record LevelResource(String id) {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");
    /** The world's data packs, one folder each. */
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
}
