// Stand-in for the game's entity types: a small fixed registry; entities load from their NBT.
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** A kind of entity and how to make one. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Mob> PIG = register("pig", Mob::new);
    public static final EntityType<Mob> COW = register("cow", Mob::new);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new);
    public static final EntityType<Entity> MARKER = register("marker", Entity::new);
    /** Players are made by the server, not from saved data. */
    public static final EntityType<Entity> PLAYER = register("player", (type, level) -> null);

    private final Factory<T> factory;

    private EntityType(Factory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory));
    }

    /** The id of a type. */
    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** The type an id names. */
    public static Optional<EntityType<?>> byString(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id));
    }

    /** The type's name; without the game's language files, its translation key. */
    public Component getDescription() {
        Identifier id = getKey(this);
        return Component.literal("entity." + id.getNamespace() + "." + id.getPath());
    }

    /** A new entity of this type in the level. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    /** Makes an entity from saved data with an id; null when the id names no type. */
    @Nullable
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnReason reason,
            EntityProcessor processor) {
        if (!(tag.get("id") instanceof StringTag id)) {
            return null;
        }
        EntityType<?> type = byString(id.value()).orElse(null);
        if (type == null) {
            return null;
        }
        Entity entity = type.create(level);
        if (entity == null) {
            return null;
        }
        entity.load(tag);
        return processor.process(entity);
    }

    @FunctionalInterface
    private interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
