// Stand-in for the game's named permissions: the members this project calls.
package net.minecraft.server.permissions;

/** Permissions that commands ask for. */
public final class Permissions {
    /** The right to run gamemaster commands. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
