// Stand-in for a player at the keyboard (the host's part): runs lines as chat commands and prints what came back.
package dev.dorbetro.kineticcore.launch;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * Starts the game on a world folder with an operator logged in, runs each line as the player's
 * chat command (or {@code tick N}), and prints the messages that reached the client and the page
 * on screen with the text it drew.
 */
public final class KineticScript {
    private KineticScript() {
    }

    /** Runs the lines in order and prints after each. */
    public static void run(Path world, List<String> lines, PrintStream out) {
        try (KineticLauncher launcher = KineticLauncher.start(world, PermissionLevel.OWNERS)) {
            launcher.tick();
            int seen = KineticClientRuntime.messages().size();
            int toastsSeen = KineticOverlays.toasts().size();
            KineticPage shown = null;
            for (String line : lines) {
                if (line.isBlank()) continue;
                out.println("> " + line);
                if (line.startsWith("tick")) {
                    String[] parts = line.trim().split("\\s+");
                    launcher.tick(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
                } else {
                    launcher.command(line.trim());
                }
                List<Component> messages = KineticClientRuntime.messages();
                for (Component message : messages.subList(seen, messages.size())) {
                    out.println("message: " + message.getString());
                }
                seen = messages.size();
                List<String> toasts = KineticOverlays.toasts();
                for (String toast : toasts.subList(toastsSeen, toasts.size())) {
                    out.println("toast: " + toast);
                }
                toastsSeen = toasts.size();
                KineticPage page = KineticGui.currentPage();
                if (page != null && page != shown) {
                    print(page, out);
                }
                shown = page;
            }
        }
    }

    private static void print(KineticPage page, PrintStream out) {
        out.println("page: " + page.getClass().getSimpleName() + " \"" + page.title().getString() + "\"");
        for (String text : KineticScreen.render().texts()) {
            out.println("  text: " + text);
        }
        for (KineticControl control : KineticScreen.controls()) {
            String text = control instanceof KineticButton button ? button.text()
                    : control instanceof KineticTextField field ? field.text()
                    : control instanceof KineticToggle toggle ? toggle.text() : "";
            out.println("  " + control.getClass().getSimpleName() + " at " + control.x() + "," + control.y()
                    + ": " + text);
        }
    }
}
