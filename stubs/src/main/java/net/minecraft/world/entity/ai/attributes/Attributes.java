// Stand-in for the game's attribute list: the members this project calls.
package net.minecraft.world.entity.ai.attributes;

/** The attributes of living entities. */
public final class Attributes {
    /** The most health an entity can have. */
    public static final String MAX_HEALTH = "minecraft:max_health";

    private Attributes() {
    }
}
