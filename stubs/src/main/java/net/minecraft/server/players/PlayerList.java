// Stand-in for the game's player list: the members this project calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/** The players logged in to a server. */
public final class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /** The logged-in player of that UUID, null when there is none. */
    @Nullable
    public synchronized ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /** Adds a player who logs in. */
    public synchronized void add(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    /** Removes a player who logs out. */
    public synchronized void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }
}
