// Stand-in for the game's server player: the members this project calls.
package net.minecraft.server.level;

import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player logged in to the server, with a permission level and the messages sent to it. */
public class ServerPlayer extends Player {
    /** The player's connection; each player object has its own. */
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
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

    /** Drops a stack at the player's feet as an item entity in the player's level; null for an empty stack. */
    @Nullable
    public Entity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // throwRandomly is ignored and the item gets no motion or pickup delay, unlike the game.
        Entity item = EntityType.ITEM.create(level);
        CompoundTag data = new CompoundTag();
        data.put("Item", stack.save());
        item.load(data);
        item.setPos(getX(), getY(), getZ());
        level.addFreshEntity(item);
        return item;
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
        // Delivered only when this is the local client's player; the game sends it to every
        // player's connection.
        if (getUUID().equals(KineticClientRuntime.connection())) {
            KineticClientRuntime.execute(() -> KineticClientRuntime.displayClientMessage(message, overlay));
        }
    }
}
