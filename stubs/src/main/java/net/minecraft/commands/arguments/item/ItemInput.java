// Stand-in for the game's parsed item argument: the members this project calls.
package net.minecraft.commands.arguments.item;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

/** An item with the components a text named; an empty value means the text removed it. */
public record ItemInput(Holder<Item> item, Map<DataComponentType<?>, Optional<?>> components) {
}
