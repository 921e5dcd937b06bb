// Stand-in for the platform's toggle list row: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget.list;

import net.minecraft.network.chat.Component;

/** One row of a toggle list: its label, tooltip, whether it is on, and whether it can change. */
public record ToggleItem(Component label, Component tooltip, boolean checked, boolean enabled) {
}
