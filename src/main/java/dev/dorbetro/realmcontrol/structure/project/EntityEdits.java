/*
 * Finds the stored copy of a marked entity in its project tile, merges user-edited SNBT over it,
 * and rebuilds entity data by loading a real entity in a server level, applying JSON edits and
 * saving it back. Entities are loaded from a copy with the given type written as "id", so callers'
 * tags stay unchanged. Load failures give null rather than exceptions, except in apply, which
 * throws.
 */
package dev.dorbetro.realmcontrol.structure.project;

import com.google.gson.JsonObject;

import dev.dorbetro.kineticcore.api.inventory.KineticItemText;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueOutput;

public final class EntityEdits {
    /**
     * The slots apply accepts in the equipment edit; the JSON keys are each slot's getName().
     */
    public static final List<EquipmentSlot> SLOTS = List.of(
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND,
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET);
    public static final float MAX_HEALTH = 1024;
    /**
     * Keys tied to where an entity sits in the world, which clean strips.
     */
    private static final List<String> PLACED = List.of("Pos", "Motion", "UUID");

    private EntityEdits() {
    }

    @Nullable
    public static CompoundTag scanned(StructureProject project, Markers.EntityMark mark) throws IOException {
        int tx = (int) Math.floor(mark.x / project.tileSize);
        int tz = (int) Math.floor(mark.z / project.tileSize);
        Tile tile = ProjectStore.readTile(project.id, tx, tz);
        if (tile == null) {
            return null;
        }
        double baseX = tx * (double) project.tileSize;
        double baseZ = tz * (double) project.tileSize;
        for (Tile.EntityData entity : tile.entities) {
            CompoundTag tag = entity.tag();
            if (tag.getStringOr("id", "").equals(mark.type)
                    && Math.abs(baseX + entity.x() - mark.x) < 1.0E-3
                    && Math.abs(entity.y() - mark.y) < 1.0E-3
                    && Math.abs(baseZ + entity.z() - mark.z) < 1.0E-3) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Falls back to the scanned tag when there is no edit or the edit text fails to parse. The
     * edited tag takes the marker's type as its id and the scanned Pos, so an edit cannot move the
     * entity.
     */
    public static CompoundTag published(CompoundTag scanned, @Nullable Markers.EntityMark mark) {
        if (mark == null || mark.data == null) {
            return scanned;
        }
        CompoundTag edited = parse(mark.data);
        if (edited == null) {
            return scanned;
        }
        edited.putString("id", mark.type);
        if (scanned.contains("Pos")) {
            edited.put("Pos", scanned.get("Pos").copy());
        }
        return edited;
    }

    @Nullable
    public static CompoundTag parse(String text) {
        try {
            return TagParser.parseCompoundFully(text);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Works on a copy, so the caller's tag keeps its position, motion and UUID.
     */
    public static String clean(CompoundTag tag) {
        CompoundTag out = tag.copy();
        PLACED.forEach(out::remove);
        return out.toString();
    }

    public static boolean loads(ServerLevel level, String type, CompoundTag data) {
        return entity(level, type, data) != null;
    }

    @Nullable
    public static Entity entity(ServerLevel level, String type, CompoundTag data) {
        CompoundTag tag = data.copy();
        tag.putString("id", type);
        return load(level, tag);
    }

    public static CompoundTag apply(ServerLevel level, String type, CompoundTag base, JsonObject edits) {
        CompoundTag tag = base.copy();
        tag.putString("id", type);
        Entity entity = load(level, tag);
        if (entity == null) {
            throw new IllegalArgumentException("cannot make " + type);
        }
        if (edits.has("name")) {
            String name = edits.get("name").getAsString().trim();
            entity.setCustomName(name.isEmpty() ? null : Component.literal(name));
        }
        if (entity instanceof LivingEntity living) {
            if (edits.has("health")) {
                // Clamps to 1..1024, so 2000 becomes 1024 and 0.5 becomes 1. The max-health base
                // is set first so that setHealth is not capped by the old maximum.
                float health = Math.max(1, Math.min(MAX_HEALTH, edits.get("health").getAsFloat()));
                AttributeInstance max = living.getAttribute(Attributes.MAX_HEALTH);
                if (max != null) {
                    max.setBaseValue(health);
                }
                living.setHealth(health);
            }
            if (edits.has("equipment")) {
                JsonObject slots = edits.getAsJsonObject("equipment");
                for (EquipmentSlot slot : SLOTS) {
                    if (!slots.has(slot.getName())) {
                        continue;
                    }
                    String text = slots.get(slot.getName()).getAsString().trim();
                    // An empty string clears the slot; slots absent from the JSON stay as loaded.
                    living.setItemSlot(slot, text.isEmpty()
                            ? ItemStack.EMPTY
                            : KineticItemText.parse(text));
                }
            }
        }
        if (entity instanceof Mob mob && edits.has("no_ai")) {
            mob.setNoAi(edits.get("no_ai").getAsBoolean());
        }
        // saveWithoutId leaves out the entity id, so it is written back afterwards.
        CompoundTag out = save(level, entity);
        out.putString("id", type);
        if (entity instanceof Mob && edits.has("persistent")) {
            // Persistence is written straight into the saved tag rather than set on the entity.
            out.putBoolean("PersistenceRequired", edits.get("persistent").getAsBoolean());
        }
        return out;
    }

    @Nullable
    private static Entity load(ServerLevel level, CompoundTag tag) {
        try {
            // Loads with the LOAD spawn reason and a no-op processor; a runtime exception from
            // malformed data gives null.
            return EntityType.loadEntityRecursive(tag, level, EntitySpawnReason.LOAD, EntityProcessor.NOP);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static CompoundTag save(ServerLevel level, Entity entity) {
        // Problems reported while saving are discarded.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                level.registryAccess());
        entity.saveWithoutId(output);
        return output.buildResult();
    }
}
