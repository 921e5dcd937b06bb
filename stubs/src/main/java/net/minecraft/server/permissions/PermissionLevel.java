// Stand-in for the game's permission levels: the members this project calls.
package net.minecraft.server.permissions;

/** The operator levels, lowest first. */
public enum PermissionLevel {
    ALL,
    MODERATORS,
    GAMEMASTERS,
    ADMINS,
    OWNERS
}
