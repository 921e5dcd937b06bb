// Stand-in for the game's block: the members this project calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block, with its properties and its states. */
public class Block {
    /** Flag of a block change that is sent to clients. */
    public static final int UPDATE_CLIENTS = 2;

    private final List<Property<?>> properties;
    private final boolean entityBlock;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(boolean entityBlock, Property<?>... properties) {
        this.entityBlock = entityBlock;
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = state(values);
    }

    /** The state with no property changed. */
    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The properties of this block, in order. */
    public List<Property<?>> properties() {
        return properties;
    }

    /** Whether states of this block carry a block entity. */
    public boolean hasBlockEntity() {
        return entityBlock;
    }

    /** The one state holding these values. */
    public synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
