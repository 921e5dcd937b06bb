// Stand-in for the game's network connection: the members this project calls.
package net.minecraft.network;

/** The link between the client and a server; open until the host disconnects it. */
public class Connection {
    private volatile boolean connected = true;

    /** Whether the link is open. */
    public boolean isConnected() {
        return connected;
    }

    /** Closes the link; called by the host when the client leaves the server. */
    public void disconnect() {
        connected = false;
    }
}
