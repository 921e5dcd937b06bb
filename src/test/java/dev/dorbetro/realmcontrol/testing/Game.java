package dev.dorbetro.realmcontrol.testing;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.overlay.KineticOverlays;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.launch.KineticLauncher;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * The started game for a test (run the test class with {@link Woven}): folders under a temporary
 * directory, one player of the given rank with its client, and the ways a player acts and a test
 * looks: chat commands, ticks, clicks and typing on the page on screen, messages and toasts.
 */
public final class Game implements AutoCloseable {
    private final KineticLauncher host;
    /**
     * Counts taken before the start; the client message and toast lists are static, and messages()
     * and toasts() skip earlier entries.
     */
    private final int messagesBefore;
    private final int toastsBefore;

    private Game(KineticLauncher host, int messagesBefore, int toastsBefore) {
        this.host = host;
        this.messagesBefore = messagesBefore;
        this.toastsBefore = toastsBefore;
    }

    /** Starts the game with its game, config and world folders under dir. */
    public static Game start(Path dir, PermissionLevel rank) {
        // Set before the launcher starts so the game and config folders land under dir.
        System.setProperty("kinetic.gameDir", dir.resolve("game").toString());
        System.setProperty("kinetic.configDir", dir.resolve("config").toString());
        // Closes a page left open by an earlier game before anything is counted.
        KineticGui.closeScreen();
        // Counted before the start, so messages shown while starting belong to this game.
        int messages = KineticClientRuntime.messages().size();
        int toasts = KineticOverlays.toasts().size();
        return new Game(KineticLauncher.start(dir.resolve("world"), rank), messages, toasts);
    }

    /** The host: server, player, client side and ticks. */
    public KineticLauncher host() {
        return host;
    }

    /** Runs a chat command as the player. */
    public void command(String line) {
        host.command(line);
    }

    /** Ticks until the condition holds, for at most maxTicks ticks, letting worker threads run. */
    public void until(BooleanSupplier condition, int maxTicks) {
        // The condition is checked first, so one already true costs no tick.
        for (int i = 0; i < maxTicks && !condition.getAsBoolean(); i++) {
            host.tick();
            Thread.onSpinWait();
            // Every 20th tick sleeps 5 ms for the worker threads: 4000 ticks sleep 200 times,
            // about a second in all.
            if (i % 20 == 19) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        if (!condition.getAsBoolean()) {
            // Shows what the client saw, to tell why the wait ran out.
            throw new AssertionError("Condition not met within " + maxTicks + " ticks; messages " + messages()
                    + ", toasts " + toasts());
        }
    }

    /** The chat and overlay messages shown on the client since the start. */
    public List<String> messages() {
        List<Component> all = KineticClientRuntime.messages();
        // The client list must be at least as long as at the start, or subList throws.
        return all.subList(messagesBefore, all.size()).stream().map(Component::getString).toList();
    }

    /** The toasts shown since the start. */
    public List<String> toasts() {
        List<String> all = KineticOverlays.toasts();
        return all.subList(toastsBefore, all.size());
    }

    /** The page on screen, null when none is open. */
    public static KineticPage page() {
        return KineticGui.currentPage();
    }

    /** The controls of a kind on the page on screen. */
    public static <T extends KineticControl> List<T> all(Class<T> type) {
        return KineticScreen.controls().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The button on the page on screen showing that text. */
    public static KineticButton button(String text) {
        return all(KineticButton.class).stream().filter(b -> b.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text + " on " + page()));
    }

    /** Clicks inside a control. */
    public static void click(KineticControl control) {
        // 2 pixels in from the top left corner so the point falls inside the control.
        KineticScreen.click(control.x() + 2, control.y() + 2);
    }

    /** Clicks a field, empties it with Backspace and types the text. */
    public static void retype(KineticTextField field, String text) {
        click(field);
        // One Backspace (key code 259) per character in the field.
        for (int i = field.text().length(); i > 0; i--) {
            KineticScreen.key(259);
        }
        KineticScreen.type(text);
    }

    /** Stops the server and waits, a bounded time, for the mod's worker threads to go idle. */
    @Override
    public void close() {
        // The server stops first, then the screen closes, then worker threads are awaited.
        host.close();
        KineticGui.closeScreen();
        // At most 300 rounds of 10 ms, about 3 seconds; returns even if work is still running.
        for (int i = 0; i < 300 && !idle(); i++) {
            ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Blocked or waiting RealmControl threads count as idle; only running ones hold the wait.
     */
    private static boolean idle() {
        return ForkJoinPool.commonPool().isQuiescent() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("RealmControl")
                        && thread.getState() == Thread.State.RUNNABLE);
    }
}
