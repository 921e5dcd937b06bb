// Stand-in for the game's block: the members this project calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of block, with its properties, its states and its map colour; its item has the block's id. */
public class Block implements ItemLike {
    /** Flag of a block change that is sent to clients. */
    public static final int UPDATE_CLIENTS = 2;

    private final List<Property<?>> properties;
    private final MapColor mapColor;
    private final boolean entityBlock;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean entityBlock, Property<?>... properties) {
        this.mapColor = mapColor;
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

    /** The colour the block shows on maps. */
    public MapColor defaultMapColor() {
        return mapColor;
    }

    /** The block's name; without the game's language files, its translation key. */
    public MutableComponent getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.literal("block." + (id == null ? "unregistered" : id.getNamespace() + "." + id.getPath()));
    }

    /** The block item registered under this block's id, air when the block has none. */
    @Override
    public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return BuiltInRegistries.ITEM.getValue(id) instanceof BlockItem item ? item : Items.AIR;
    }

    /** Whether a shape fills its whole block. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        // Only one box covering the whole cube counts, so a full block split over several boxes
        // gives false; the game compares the whole shape with a full cube.
        for (AABB box : shape.toAabbs()) {
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) {
                return true;
            }
        }
        return false;
    }

    /** The one state holding these values. */
    public synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState(this, new LinkedHashMap<>(values)));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
