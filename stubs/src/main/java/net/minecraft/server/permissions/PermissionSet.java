// Stand-in for the game's permission set of a player or command source: the members this project calls.
package net.minecraft.server.permissions;

/** What a player or command source may do: everything up to its level. */
public record PermissionSet(PermissionLevel level) {
    /** Whether the permission is allowed. */
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel required
                && level.compareTo(required.level()) >= 0;
    }
}
