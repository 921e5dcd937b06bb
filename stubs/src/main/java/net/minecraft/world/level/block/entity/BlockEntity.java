// Stand-in for the game's block entity: the members this project calls; saves and loads its NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The data a block keeps beside its state, at one position. Subclasses read the keys they own; every other
 * saved key is kept as it was loaded, so a load and save give the same data back.
 */
public class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;
    private BlockState blockState;
    @Nullable
    private Level level;
    private CompoundTag other = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // Any state is taken here; the game throws when the state's block does not take this type.
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    /** The block entity's type. */
    public BlockEntityType<?> getType() {
        return type;
    }

    /** Where it is. */
    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** The state of its block. */
    public BlockState getBlockState() {
        return blockState;
    }

    /** Follows a change of its block's state. */
    public void setBlockState(BlockState state) {
        blockState = state;
    }

    /** The level it is in, null while it is in none. */
    @Nullable
    public Level getLevel() {
        return level;
    }

    /** Puts it in a level. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** Reads saved data, replacing all it held; the id and position keys are ignored. */
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag rest = tag.copy();
        for (String key : new String[] {"id", "x", "y", "z"}) {
            rest.remove(key);
        }
        loadAdditional(rest);
        other = rest;
    }

    /** Writes the data with the type id and the position. */
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = other.copy();
        saveAdditional(tag);
        tag.putString("id", String.valueOf(BlockEntityType.getKey(type)));
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** A block entity made from saved data with a type id; null when the id names no type. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
                                         HolderLookup.Provider registries) {
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(
                Identifier.tryParse(tag.getStringOr("id", "")));
        if (type == null) {
            return null;
        }
        // A load that throws reaches the caller here; the game logs the failure and gives null.
        BlockEntity entity = type.create(pos, state);
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    /** Reads the data of a subclass and removes the keys it owns. */
    protected void loadAdditional(CompoundTag tag) {
    }

    /** Writes the data of a subclass. */
    protected void saveAdditional(CompoundTag tag) {
    }
}
