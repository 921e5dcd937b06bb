// Stand-in for the platform's /kt command root: the members this project calls, and the host's way to run it.
package dev.dorbetro.kineticcore.api.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;

/** The {@code /kt} command: {@code /kt help} and the words the extensions add. */
public final class KineticCommands {
    private static final Map<String, CommandExtension> EXTENSIONS = new LinkedHashMap<>();

    private KineticCommands() {
    }

    /** Adds an extension under an id; a later one of the same id replaces it. */
    public static synchronized void registerExtension(String id, CommandExtension extension) {
        EXTENSIONS.put(id, extension);
    }

    /** Runs a command line such as {@code kt structure} for the source. */
    public static synchronized int execute(CommandSourceStack source, String line) throws CommandSyntaxException {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("kt");
        root.then(Commands.literal("help").executes(context -> {
            List<MutableComponent> items = new ArrayList<>();
            EXTENSIONS.values().forEach(extension -> extension.appendHelpItems(context.getSource(), items));
            items.forEach(item -> context.getSource().sendSuccess(() -> item, false));
            return items.size();
        }));
        EXTENSIONS.values().forEach(extension -> extension.registerCommands(root));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        dispatcher.register(root);
        return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
    }
}
