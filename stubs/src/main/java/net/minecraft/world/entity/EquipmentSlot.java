// Stand-in for the game's equipment slots: the members this project calls.
package net.minecraft.world.entity;

/** The slots a living entity wears or holds items in. */
public enum EquipmentSlot {
    /**
     * Lacks the game's body slot.
     */
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head");

    private final String name;

    EquipmentSlot(String name) {
        this.name = name;
    }

    /** The slot's name as saved, such as {@code mainhand}. */
    public String getName() {
        return name;
    }
}
