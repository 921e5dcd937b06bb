// Stand-in for the game's client packet listener: the members this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

/** The client's side of its connection to a server. */
public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    /** The underlying connection. */
    public Connection getConnection() {
        return connection;
    }
}
