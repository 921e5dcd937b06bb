// Stand-in for the game's entity: the members this project calls; saves and loads its NBT.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity in a level. Its position, id, name and tags are fields; every other saved key is kept as
 * it was loaded, so a load and save give the same data back. A vehicle's riders stay in its saved
 * {@code Passengers} as loaded; the riders made from them know their vehicle.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final int id = NEXT_ID.incrementAndGet();
    private final EntityType<?> type;
    protected final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    @Nullable
    private Component customName;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    private boolean removed;
    private CompoundTag other = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** The entity's type. */
    public EntityType<?> getType() {
        return type;
    }

    /** The number that names the entity in this session. */
    public int getId() {
        return id;
    }

    /** The level the entity is in. */
    public Level level() {
        return level;
    }

    /** The entity's position. */
    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The block the entity's position is in. */
    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Moves the entity. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The entity's UUID. */
    public UUID getUUID() {
        return uuid;
    }

    /** The name given to the entity, null for none. */
    @Nullable
    public Component getCustomName() {
        return customName;
    }

    /** Whether the entity has a name given to it. */
    public boolean hasCustomName() {
        return customName != null;
    }

    /** Names the entity; null clears the name. */
    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    /** Shows or hides the name above the entity; saved as {@code CustomNameVisible} when shown. */
    public void setCustomNameVisible(boolean visible) {
        if (visible) {
            other.putBoolean("CustomNameVisible", true);
        } else {
            other.remove("CustomNameVisible");
        }
    }

    /** The registries of the entity's level. */
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    /** The entity's box, from its type's size at its position. */
    public AABB getBoundingBox() {
        return type.getDimensions().makeBoundingBox(x, y, z);
    }

    /** The tags given to the entity, saved as {@code Tags}. */
    public Set<String> entityTags() {
        return tags;
    }

    /** Whether the entity rides another. */
    public boolean isPassenger() {
        return vehicle != null;
    }

    /** The entities riding this one. */
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    void startRiding(Entity ridden) {
        vehicle = ridden;
        ridden.passengers.add(this);
        setPos(ridden.x, ridden.y + ridden.type.getDimensions().height(), ridden.z);
    }

    /** Takes the entity out of the world; it leaves its vehicle and its riders get off, as in the game. */
    public void discard() {
        removed = true;
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
        passengers.forEach(passenger -> passenger.vehicle = null);
        passengers.clear();
    }

    /** Whether the entity was taken out of the world. */
    public boolean isRemoved() {
        return removed;
    }

    /** Reads the entity's saved data. */
    public void load(CompoundTag tag) {
        CompoundTag rest = tag.copy();
        if (rest.get("Pos") instanceof ListTag pos && pos.size() == 3) {
            setPos(number(pos.get(0)), number(pos.get(1)), number(pos.get(2)));
        }
        if (rest.get("UUID") instanceof IntArrayTag id && id.getAsIntArray().length == 4) {
            int[] parts = id.getAsIntArray();
            uuid = new UUID((long) parts[0] << 32 | parts[1] & 0xffffffffL,
                    (long) parts[2] << 32 | parts[3] & 0xffffffffL);
        }
        // A name saved as a compound component is dropped here and a string is kept as literal
        // text; the game decodes either as a text component.
        customName = rest.get("CustomName") instanceof StringTag name ? Component.literal(name.value()) : null;
        tags.clear();
        ListTag savedTags = rest.getListOrEmpty("Tags");
        for (int i = 0; i < savedTags.size(); i++) {
            tags.add(savedTags.getStringOr(i, ""));
        }
        for (String key : new String[] {"id", "Pos", "UUID", "CustomName", "Tags"}) {
            rest.remove(key);
        }
        readAdditionalSaveData(rest);
        other = rest;
    }

    /** Writes the entity's data without its type id. */
    public void saveWithoutId(TagValueOutput output) {
        CompoundTag tag = output.tag();
        tag.merge(other.copy());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        tag.putIntArray("UUID", new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
        if (customName != null) {
            // Saved as plain text, so any style is lost, unlike the game.
            tag.putString("CustomName", customName.getString());
        }
        if (!tags.isEmpty()) {
            ListTag saved = new ListTag();
            tags.forEach(name -> saved.add(StringTag.valueOf(name)));
            tag.put("Tags", saved);
        }
        addAdditionalSaveData(tag);
    }

    /** Reads the data of a subclass and removes the keys it owns. */
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /** Writes the data of a subclass. */
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    static double number(Tag tag) {
        return tag instanceof NumericTag numeric ? numeric.doubleValue() : 0;
    }
}
