// Stand-in for the game's entity types: a small fixed registry; entities load from their NBT.
package net.minecraft.world.entity;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** A kind of entity and how to make one. */
public final class EntityType<T extends Entity> {
    /**
     * Only these types are registered here, so any other saved id loads as null, though the game
     * knows it.
     */
    public static final EntityType<Mob> PIG = register("pig", Mob::new, 0.9F, 0.9F);
    public static final EntityType<Mob> COW = register("cow", Mob::new, 0.9F, 1.4F);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, 0.6F, 1.95F);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, 0.6F, 1.99F);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new, 0.5F, 1.975F);
    public static final EntityType<Entity> MARKER = register("marker", Entity::new, 0.0F, 0.0F);
    /** A dropped item; its stack is kept as {@code Item} in its saved data. */
    public static final EntityType<Entity> ITEM = register("item", Entity::new, 0.25F, 0.25F);
    /** Players are made by the server, not from saved data, and are never saved with a structure. */
    public static final EntityType<Entity> PLAYER = register("player", (type, level) -> null, 0.6F, 1.8F);

    private final Factory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(Factory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory, float width,
            float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, new EntityDimensions(width, height)));
    }

    /** The id of a type. */
    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** The type an id names. */
    public static Optional<EntityType<?>> byString(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(id));
    }

    /** The size of entities of this type. */
    public EntityDimensions getDimensions() {
        return dimensions;
    }

    /** Whether entities of this type are saved; players are not. */
    public boolean canSerialize() {
        return this != PLAYER;
    }

    /** The type's name; without the game's language files, its translation key. */
    public Component getDescription() {
        Identifier id = getKey(this);
        // A literal of the key, where the game gives a translatable component.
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
        // The spawn reason is not used here; the game hands it to the new entity.
        Entity entity = type.create(level);
        if (entity == null) {
            return null;
        }
        entity.load(tag);
        Entity kept = processor.process(entity);
        if (kept != null) {
            // Riders are made too and sit on the vehicle; the vehicle's data keeps them as saved.
            ListTag passengers = tag.getListOrEmpty("Passengers");
            for (int i = 0; i < passengers.size(); i++) {
                Entity passenger = loadEntityRecursive(passengers.getCompoundOrEmpty(i), level, reason, processor);
                if (passenger != null) {
                    passenger.startRiding(kept);
                }
            }
        }
        return kept;
    }

    @FunctionalInterface
    private interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
