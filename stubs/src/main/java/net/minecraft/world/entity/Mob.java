// Stand-in for the game's mob: the members this project calls; saves and loads its NBT.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A living entity with an AI that can be switched off, and that may be kept from despawning. */
public class Mob extends LivingEntity {
    private boolean noAi;
    private boolean persistenceRequired;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Switches the AI off or on. */
    public void setNoAi(boolean value) {
        noAi = value;
    }

    /** Whether the AI is switched off. */
    public boolean isNoAi() {
        return noAi;
    }

    /** Whether the mob never despawns. */
    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.get("NoAI") != null && number(tag.get("NoAI")) != 0;
        tag.remove("NoAI");
        // Read only: the key stays with the other saved data and is written back as loaded.
        persistenceRequired = tag.get("PersistenceRequired") != null && number(tag.get("PersistenceRequired")) != 0;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (noAi) {
            tag.putBoolean("NoAI", true);
        }
    }
}
