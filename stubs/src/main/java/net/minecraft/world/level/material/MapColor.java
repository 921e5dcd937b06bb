// Stand-in for the game's map colours: the members this project calls.
package net.minecraft.world.level.material;

/** The colour a block shows on maps, as 0xRRGGBB; 0 for none. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor CLAY = new MapColor(0xA4A8B8);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(0x999999);

    /** The colour. */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
