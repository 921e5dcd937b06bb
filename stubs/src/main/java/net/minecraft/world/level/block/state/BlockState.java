// Stand-in for the game's block state: the members this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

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

    /** Whether the block is in the tag (tags of the block registry). */
    public boolean is(TagKey<Block> tag) {
        Holder<Block> holder = BuiltInRegistries.BLOCK.get(BuiltInRegistries.BLOCK.getKey(block)).orElse(null);
        return holder != null && BuiltInRegistries.BLOCK.get(tag).map(set -> set.contains(holder)).orElse(false);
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

    /** The block's outline: none for air and fluids, the chest's and structure void's own boxes, else the block. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        if (isAir() || block == Blocks.WATER || block == Blocks.LAVA) {
            return Shapes.empty();
        }
        if (block == Blocks.CHEST) {
            return Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0);
        }
        if (block == Blocks.STRUCTURE_VOID) {
            return Shapes.box(5 / 16.0, 5 / 16.0, 5 / 16.0, 11 / 16.0, 11 / 16.0, 11 / 16.0);
        }
        // Every other block is a full cube here, slabs and stairs included, while the game gives
        // each block its own shape.
        return Shapes.block();
    }

    /** What entities bump into: the outline, except that a structure void has none. */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block == Blocks.STRUCTURE_VOID ? Shapes.empty() : getShape(level, pos);
    }

    /** The colour the block shows on maps. */
    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.defaultMapColor();
    }

    /** Whether the block carries a block entity. */
    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    /** The properties of the block. */
    public Collection<Property<?>> getProperties() {
        return values.keySet();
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
        // Waterlogged blocks hold no fluid in this stub, unlike the game, where they hold water.
        return block == Blocks.WATER || block == Blocks.LAVA ? FluidState.FLUID : FluidState.EMPTY;
    }

    /** Whether placing another block may replace this one: air and fluids. */
    public boolean canBeReplaced() {
        // Only air and fluids count here; the game also lets plants such as short grass be
        // replaced.
        return isAir() || !getFluidState().isEmpty();
    }

    @Override
    public String toString() {
        return net.minecraft.commands.arguments.blocks.BlockStateParser.serialize(this);
    }
}
