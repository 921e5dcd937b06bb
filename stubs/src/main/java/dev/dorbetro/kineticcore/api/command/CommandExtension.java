// Stand-in for the platform's command extension: the members this project calls.
package dev.dorbetro.kineticcore.api.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.MutableComponent;

/** Adds sub-commands under the platform's {@code /kt} root, and lines to its help. */
public interface CommandExtension {
    /** Adds this extension's words under the root. */
    void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root);

    /** Reloads the extension's settings. */
    void reload(CommandSourceStack source);

    /** Adds the help lines this source may see. */
    void appendHelpItems(CommandSourceStack source, List<MutableComponent> items);
}
