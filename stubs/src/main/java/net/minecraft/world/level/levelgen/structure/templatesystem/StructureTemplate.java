// Stand-in for the game's structure template: the members this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * A structure read from a structure file: its size, its palettes of blocks with their block entity data,
 * and its entities. The stand-in does not turn block states or entities with the rotation.
 */
public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private final List<StructureEntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    /** The size of the template's box. */
    public Vec3i getSize() {
        return size;
    }

    /** A template position turned by the rotation about {@code pivot}; the only mirror is none. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int z = pos.getZ();
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, pos.getY(), pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, pos.getY(), pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, pos.getY(), px + pz - x);
            case NONE -> pos;
        };
    }

    /**
     * Places the palette the settings pick at {@code pos}, turned by the settings' rotation about the
     * template origin: each block the processors keep and the settings' box (if any) holds is set, with its
     * block entity data; then, unless the settings ignore them, the entities inside the box are added (with
     * their riders, without their saved UUID). False when there is nothing to place.
     */
    public boolean placeInWorld(WorldGenLevel level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (palettes.isEmpty()) {
            return false;
        }
        List<StructureBlockInfo> blocks = settings.getRandomPalette(palettes, pos).blocks();
        // Unlike the game, a size below 1 on any axis does not stop placement here.
        if (blocks.isEmpty() && (settings.isIgnoreEntities() || entityInfoList.isEmpty())) {
            return false;
        }
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo block : blocks) {
            BlockPos at = transform(block.pos(), Mirror.NONE, settings.getRotation(), BlockPos.ZERO).offset(pos);
            StructureBlockInfo kept = block;
            for (StructureProcessor processor : settings.getProcessors()) {
                kept = kept == null ? null : processor.processBlock(kept, settings);
            }
            if (kept != null && (box == null || box.isInside(at))) {
                level.setBlock(at, kept.state(), flags);
                BlockEntity blockEntity = kept.nbt() == null ? null : level.getBlockEntity(at);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(kept.nbt(), level.registryAccess());
                }
            }
        }
        if (!settings.isIgnoreEntities()) {
            placeEntities(level, pos, settings.getRotation(), box);
        }
        return true;
    }

    private void placeEntities(WorldGenLevel level, BlockPos pos, Rotation rotation, @Nullable BoundingBox box) {
        for (StructureEntityInfo info : entityInfoList) {
            BlockPos at = transform(info.blockPos(), Mirror.NONE, rotation, BlockPos.ZERO).offset(pos);
            if (box != null && !box.isInside(at)) {
                continue;
            }
            Vec3 turned = transform(info.pos(), rotation);
            CompoundTag tag = info.nbt().copy();
            ListTag position = new ListTag();
            position.add(DoubleTag.valueOf(pos.getX() + turned.x));
            position.add(DoubleTag.valueOf(pos.getY() + turned.y));
            position.add(DoubleTag.valueOf(pos.getZ() + turned.z));
            tag.put("Pos", position);
            tag.remove("UUID");
            // Entities keep their stored facing and mobs are never finalised here, even with
            // finalizeEntities set; the game turns the facing and finalises mobs.
            Entity entity = EntityType.loadEntityRecursive(tag, level.getLevel(), EntitySpawnReason.STRUCTURE,
                    EntityProcessor.NOP);
            if (entity != null) {
                addWithPassengers(level, entity);
            }
        }
    }

    private static void addWithPassengers(WorldGenLevel level, Entity entity) {
        level.addFreshEntity(entity);
        for (Entity passenger : entity.getPassengers()) {
            addWithPassengers(level, passenger);
        }
    }

    /** A point of the template turned by the rotation about the origin, as blocks turn. */
    private static Vec3 transform(Vec3 point, Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new Vec3(1 - point.z, point.y, point.x);
            case CLOCKWISE_180 -> new Vec3(1 - point.x, point.y, 1 - point.z);
            case COUNTERCLOCKWISE_90 -> new Vec3(point.z, point.y, 1 - point.x);
            case NONE -> point;
        };
    }

    /**
     * Reads a structure file: {@code size}, {@code blocks} (each with {@code pos}, a {@code state} index and
     * maybe {@code nbt}), one {@code palette} or several {@code palettes}, and {@code entities} (each with
     * {@code pos}, {@code blockPos} and {@code nbt}). Unknown blocks read as air.
     */
    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag entities = tag.getListOrEmpty("entities");
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompoundOrEmpty(i);
            ListTag at = entity.getListOrEmpty("pos");
            ListTag block = entity.getListOrEmpty("blockPos");
            entityInfoList.add(new StructureEntityInfo(
                    new Vec3(at.getDoubleOr(0, 0), at.getDoubleOr(1, 0), at.getDoubleOr(2, 0)),
                    new BlockPos(block.getIntOr(0, 0), block.getIntOr(1, 0), block.getIntOr(2, 0)),
                    entity.getCompoundOrEmpty("nbt")));
        }
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        ListTag blocks = tag.getListOrEmpty("blocks");
        if (tag.contains("palettes")) {
            for (Tag palette : tag.getListOrEmpty("palettes")) {
                loadPalette(blockGetter, palette instanceof ListTag list ? list : new ListTag(), blocks);
            }
        } else {
            loadPalette(blockGetter, tag.getListOrEmpty("palette"), blocks);
        }
    }

    private void loadPalette(HolderGetter<Block> blockGetter, ListTag paletteTag, ListTag blocksTag) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            states.add(readState(blockGetter, paletteTag.getCompoundOrEmpty(i)));
        }
        List<StructureBlockInfo> blocks = new ArrayList<>();
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag block = blocksTag.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            int index = block.getIntOr("state", 0);
            BlockState state = index >= 0 && index < states.size() ? states.get(index) : Blocks.AIR.defaultBlockState();
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    state, block.getCompound("nbt").orElse(null)));
        }
        // Blocks keep file order here; the game sorts each palette by y, x, z, placing full blocks
        // first and blocks with block entity data last.
        palettes.add(new Palette(blocks));
    }

    private static BlockState readState(HolderGetter<Block> blockGetter, CompoundTag entry) {
        Identifier id = Identifier.tryParse(entry.getStringOr("Name", ""));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty() : blockGetter.get(id);
        if (block.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = entry.getCompoundOrEmpty("Properties");
        for (Property<?> property : state.getProperties()) {
            state = with(state, property, properties.getStringOr(property.getName(), ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }

    /**
     * A block of a template.
     *
     * @param pos   its position in the template
     * @param state its state
     * @param nbt   its block entity data, or null
     */
    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }

    /**
     * An entity of a template.
     *
     * @param pos      its position in the template
     * @param blockPos the block its position is in
     * @param nbt      its saved data
     */
    public record StructureEntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {
    }

    /** One set of the template's blocks; a template may have several to pick from. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        private Palette(List<StructureBlockInfo> blocks) {
            this.blocks = blocks;
        }

        /** The blocks. */
        public List<StructureBlockInfo> blocks() {
            return blocks;
        }
    }
}
