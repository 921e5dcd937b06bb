/*
 * Adds a structure subcommand, limited to sources with gamemaster permission, to the command root
 * it is given. Run bare, it sends the structure editor projects to the calling player, and its
 * wand child gives that player a controller item. install registers one instance with
 * KineticCommands under a fixed key, and the help entries repeat the permission check from the
 * command's requires clause.
 */
package dev.dorbetro.realmcontrol.structure.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.dorbetro.kineticcore.api.command.CommandExtension;
import dev.dorbetro.kineticcore.api.command.CommandText;
import dev.dorbetro.kineticcore.api.command.KineticCommands;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.item.ItemStack;

/** {@code /kt structure} — sends the structure editor projects to the player; {@code wand} hands out the
 *  controller item. */
public final class StructureCommand implements CommandExtension {

    /**
     * Instances come only from install.
     */
    private StructureCommand() {}

    public static void install() {
        KineticCommands.registerExtension("realmcontrol_structure", new StructureCommand());
    }

    @Override
    public void registerCommands(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("structure")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ctx -> {
                    // getPlayerOrException throws when the source is not a player, so the console
                    // gets a command error instead of a project list.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    StructureEditorNetwork.sendProjects(player, null, true);
                    return 1;
                })
                .then(Commands.literal("wand").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    ItemStack wand = new ItemStack(StructureEditorModule.CONTROLLER.get());
                    // Inventory.add returns false when the single item cannot fit, and the stack
                    // is then dropped into the world so a full inventory still yields the wand.
                    if (!player.getInventory().add(wand)) player.drop(wand, false);
                    ctx.getSource().sendSuccess(
                            () -> KineticI18n.translatable("msg.realmcontrol.structure.wand_given"), false);
                    // Returning 1 reports one success to Brigadier.
                    return 1;
                })));
    }

    /**
     * The command keeps no configuration of its own, so reload has nothing to do.
     */
    @Override public void reload(CommandSourceStack source) {}

    @Override
    public void appendHelpItems(CommandSourceStack source, List<MutableComponent> items) {
        // Mirrors the command's requires check so players who cannot run these commands do not see
        // them listed in help.
        if (!source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
        items.add(CommandText.executable("/kt structure", "cmd.realmcontrol.structure.desc"));
        items.add(CommandText.executable("/kt structure wand", "cmd.realmcontrol.structure.wand.desc"));
    }
}
