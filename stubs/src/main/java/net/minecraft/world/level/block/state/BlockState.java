// Stand-in for the game's block state: the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block with a value for each of its properties; one instance per combination. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** The block. */
    public Block getBlock() {
        return block;
    }

    /** Whether this is a state of the block. */
    public boolean is(Block other) {
        return block == other;
    }

    /** Whether the block is air. */
    public boolean isAir() {
        return block == Blocks.AIR || block == Blocks.CAVE_AIR;
    }

    /** Whether the block hides the faces of blocks beside it: not air, a fluid or see-through. */
    public boolean canOcclude() {
        return !isAir() && block != Blocks.WATER && block != Blocks.LAVA && block != Blocks.GLASS
                && block != Blocks.BARRIER && block != Blocks.STRUCTURE_VOID && block != Blocks.SPAWNER;
    }

    /** Whether the block carries a block entity. */
    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    /** The properties of the block. */
    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    /** Whether the block has the property. */
    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    /** The value of a property. */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) value;
    }

    /** The state with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property) || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    /** The fluid in the block: water and lava hold theirs, every other block none. */
    public FluidState getFluidState() {
        return block == Blocks.WATER || block == Blocks.LAVA ? FluidState.FLUID : FluidState.EMPTY;
    }

    /** Whether placing another block may replace this one: air and fluids. */
    public boolean canBeReplaced() {
        return isAir() || !getFluidState().isEmpty();
    }

    @Override
    public String toString() {
        return net.minecraft.commands.arguments.blocks.BlockStateParser.serialize(this);
    }
}
