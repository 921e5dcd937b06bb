// Stand-in for the platform's command help text: the members this project calls.
package dev.dorbetro.kineticcore.api.command;

import dev.dorbetro.kineticcore.api.text.KineticI18n;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Lines of command help. */
public final class CommandText {
    private CommandText() {
    }

    /** A help line: the command, then its translated description. */
    public static MutableComponent executable(String command, String descriptionKey) {
        return Component.literal(command + " - ").append(KineticI18n.translatable(descriptionKey));
    }
}
