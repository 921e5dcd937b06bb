// Stand-in for the game's server-side player connection: the members this project calls.
package net.minecraft.server.network;

/** The server's side of one player's connection; a new one for each login. */
public class ServerGamePacketListenerImpl {
}
