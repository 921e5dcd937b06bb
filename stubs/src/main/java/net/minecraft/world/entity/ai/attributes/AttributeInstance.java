// Stand-in for the game's attribute value: the members this project calls.
package net.minecraft.world.entity.ai.attributes;

/** The base value of one attribute of an entity. */
public final class AttributeInstance {
    /**
     * No modifiers here, unlike the game's.
     */
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    /** The base value. */
    public double getBaseValue() {
        return baseValue;
    }

    /** Sets the base value. */
    public void setBaseValue(double value) {
        baseValue = value;
    }
}
