package dev.dorbetro.realmcontrol.structure.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * Entity instances and sizes for previews, loaded through vanilla's recursive entity loader.
 */
public final class EntityModels {
    private EntityModels() {}

    /** Loads an entity of the given type from a copy of its data; null without a level or on failure. */
    public static @Nullable Entity load(String entityId, CompoundTag entityData) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // The data is copied so adding the id does not change the caller's tag.
        CompoundTag data = entityData.copy();
        data.putString("id", entityId);
        try {
            Entity entity = EntityType.loadEntityRecursive(data, level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
            if (entity != null) entity.setCustomNameVisible(false);
            return entity;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Default width and height of the entity type, or 0.5 by 0.5 when the type is unknown. */
    public static float[] size(String typeId) {
        return EntityType.byString(typeId)
                .map(type -> {
                    EntityDimensions dimensions = type.getDimensions();
                    return new float[] {dimensions.width(), dimensions.height()};
                })
                .orElse(new float[] {0.5F, 0.5F});
    }
}
