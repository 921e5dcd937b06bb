// Stand-in for the game's holder getter: the members this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/** Looks registered values up. */
public interface HolderGetter<T> {
    /** The holder of an id, empty when it is not registered. */
    Optional<Holder.Reference<T>> get(Identifier id);

    /** The holders a tag names, empty when the tag is not bound. */
    Optional<HolderSet.Named<T>> get(TagKey<T> tag);
}
