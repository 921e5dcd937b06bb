// Stand-in for the game's command source: the members this project calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: a player, or the server console when there is none. */
public record CommandSourceStack(MinecraftServer getServer, @Nullable ServerPlayer getPlayer) {
    /** What the source may do; the console may do everything. */
    public PermissionSet permissions() {
        return getPlayer == null ? new PermissionSet(PermissionLevel.OWNERS) : getPlayer.permissions();
    }

    /** The player; fails the command when the source is not a player. */
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return getPlayer;
    }

    /** Tells the source the command worked. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        // Messages to the console are dropped and broadcast is ignored; the game logs them and
        // tells operators.
        if (getPlayer != null) {
            getPlayer.sendSystemMessage(message.get());
        }
    }
}
