// Stand-in for the game's server player: the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

/** A player logged in to the server, with a permission level and the messages sent to it. */
public class ServerPlayer extends Player {
    private ServerLevel level;
    private PermissionSet permissions;
    private final List<Component> overlay = new ArrayList<>();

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

    /** Shows a message above the hotbar. */
    public void sendOverlayMessage(Component message) {
        overlay.add(message);
    }

    /** The overlay messages shown so far. */
    public List<Component> overlayMessages() {
        return overlay;
    }
}
