// Stand-in for the game's pack repository: the members this project calls.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * The data packs a server has selected, lowest priority first: a later pack's file wins over an earlier
 * one's. The packs are looked up on each call, so a pack folder added while the server runs serves its
 * files at once (registries still fill only when a server is made).
 */
public class PackRepository {
    private final Supplier<List<Pack>> packs;

    /** A repository of the packs {@code packs} finds, lowest priority first. */
    public PackRepository(Supplier<List<Pack>> packs) {
        this.packs = packs;
    }

    /** The selected packs, lowest priority first. */
    public Collection<Pack> getSelectedPacks() {
        return List.copyOf(packs.get());
    }

    /** The ids of the selected packs, lowest priority first. */
    public Collection<String> getSelectedIds() {
        return getSelectedPacks().stream().map(Pack::getId).toList();
    }
}
