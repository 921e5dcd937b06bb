// Stand-in for the game's pack format version: the members this project calls.
package net.minecraft.server.packs.metadata.pack;

/**
 * A pack format version, written as {@code [major, minor]} in {@code pack.mcmeta}.
 *
 * @param major the major version
 * @param minor the minor version
 */
public record PackFormat(int major, int minor) {
}
