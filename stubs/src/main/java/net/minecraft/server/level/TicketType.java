// Stand-in for the game's chunk ticket type: the members this project calls.
package net.minecraft.server.level;

/**
 * A kind of chunk ticket: a reason to keep chunks loaded. Types compare by identity; the timeout (0 for none)
 * and the flags are kept as given.
 */
public final class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }
}
