// Stand-in for the game's server player: the members this project calls.
package net.minecraft.server.level;

import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

/** A player logged in to the server, with a permission level and the messages sent to it. */
public class ServerPlayer extends Player {
    private ServerLevel level;
    private PermissionSet permissions;

    public ServerPlayer(ServerLevel level, PermissionLevel permission) {
        super(level);
        this.level = level;
        this.permissions = new PermissionSet(permission);
    }

    /** The level the player is in. */
    public ServerLevel level() {
        return level;
    }

    /** Moves the player to another level. */
    public void setLevel(ServerLevel value) {
        level = value;
    }

    /** What the player may do. */
    public PermissionSet permissions() {
        return permissions;
    }

    /** Sets the player's permission level. */
    public void setPermissionLevel(PermissionLevel permission) {
        permissions = new PermissionSet(permission);
    }

    /** Shows a message above the hotbar, on the client of this player. */
    public void sendOverlayMessage(Component message) {
        toClient(message, true);
    }

    /** Shows a message in the chat, on the client of this player. */
    public void sendSystemMessage(Component message) {
        toClient(message, false);
    }

    private void toClient(Component message, boolean overlay) {
        if (getUUID().equals(KineticClientRuntime.connection())) {
            KineticClientRuntime.execute(() -> KineticClientRuntime.displayClientMessage(message, overlay));
        }
    }
}
