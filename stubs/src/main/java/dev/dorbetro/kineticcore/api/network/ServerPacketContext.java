// Stand-in for the platform's server packet context: the members this project calls.
package dev.dorbetro.kineticcore.api.network;

import net.minecraft.server.level.ServerPlayer;

/** Where a packet to the server came from. */
public record ServerPacketContext(ServerPlayer sender) {
}
