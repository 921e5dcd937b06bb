// Stand-in for the game's permissions: the members this project calls.
package net.minecraft.server.permissions;

/** Something a permission set may allow. */
public interface Permission {
    /** Allowed to those at the given level or above. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
