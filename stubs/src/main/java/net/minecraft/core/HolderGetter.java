// Stand-in for the game's holder getter: the members this project calls.
package net.minecraft.core;

/** Looks registered values up. */
public interface HolderGetter<T> {
}
