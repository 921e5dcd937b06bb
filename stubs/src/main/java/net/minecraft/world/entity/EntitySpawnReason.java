// Stand-in for the game's entity spawn reasons: the members this project calls.
package net.minecraft.world.entity;

/** Why an entity is created. */
public enum EntitySpawnReason {
    LOAD,
    STRUCTURE
}
