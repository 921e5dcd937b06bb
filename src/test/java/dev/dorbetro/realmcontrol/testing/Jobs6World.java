package dev.dorbetro.realmcontrol.testing;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.kineticcore.api.client.input.KineticKeyBindings;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import java.util.List;

/**
 * The controller in a player's hands and the editor's New page, shared by the selection and
 * project tests: aiming, clicks and wheel turns with their modifier keys, and a scanned project.
 */
public final class Jobs6World {
    /** Modifier keys held during a wheel turn. */
    public static final int CTRL = 1;
    /**
     * Bits to combine with |: CTRL | SHIFT is 5.
     */
    public static final int ALT = 2;
    public static final int SHIFT = 4;

    private Jobs6World() {
    }

    /** Stands the player above the ground block at x, 64, z, looking straight down at it. */
    public static void aimDown(Game game, int x, int z) {
        // y 66 is two above the ground at 64; pitch 90 looks straight down and the 0.5 centres the
        // player on the block.
        game.host().moveTo(x + 0.5, 66, z + 0.5, 0, 90);
    }

    /** Presses use (right button), sneaking or not, and lets the answer come back. */
    public static void use(Game game, boolean sneak) {
        press(game, sneak, new KineticClientEvents.InteractionKeyContext(true, false));
    }

    /** Presses attack (left button), sneaking or not, and lets the answer come back. */
    public static void attack(Game game, boolean sneak) {
        press(game, sneak, new KineticClientEvents.InteractionKeyContext(false, true));
    }

    private static void press(Game game, boolean sneak, KineticClientEvents.InteractionKeyContext press) {
        // Shift is released right after the event so later presses do not sneak; the tick lets the
        // server answer.
        KineticClientRuntime.setShiftKeyDown(sneak);
        KineticClientEvents.fireInteraction(press);
        KineticClientRuntime.setShiftKeyDown(false);
        game.host().tick();
    }

    /** Turns the wheel one notch (up when positive) with the modifier keys held. */
    public static void scroll(Game game, double notch, int keys) {
        // Each key is set from its bit, then all are released so the next scroll starts clean.
        KineticClientRuntime.setControlModifierDown((keys & CTRL) != 0);
        KineticClientRuntime.setAltModifierDown((keys & ALT) != 0);
        KineticClientRuntime.setShiftKeyDown((keys & SHIFT) != 0);
        KineticClientEvents.fireMouseScroll(new KineticClientEvents.MouseScrollContext(notch));
        KineticClientRuntime.setControlModifierDown(false);
        KineticClientRuntime.setAltModifierDown(false);
        KineticClientRuntime.setShiftKeyDown(false);
        game.host().tick();
    }

    /** The last message shown. */
    public static String last(Game game) {
        List<String> messages = game.messages();
        // An empty string when nothing was shown, so callers can compare without a null check.
        return messages.isEmpty() ? "" : messages.getLast();
    }

    /**
     * Takes a controller and marks the ground from x1, z1 to x2, z2 with its two corners, then
     * pushes the top face up so the region is height blocks tall.
     */
    public static void select(Game game, int x1, int z1, int x2, int z2, int height) {
        game.command("/kt structure wand");
        aimDown(game, x1, z1);
        // The plain use marks x1, z1 and the sneaking use marks x2, z2.
        use(game, false);
        aimDown(game, x2, z2);
        use(game, true);
        // Looks straight up before the Ctrl scrolls; height 3 takes two notches, from y 64 to 66.
        game.host().moveTo(x1 + 0.5, 66, z1 + 0.5, 0, -90);
        for (int i = 1; i < height; i++) {
            scroll(game, 1, CTRL);
        }
    }

    /** Opens the editor with K, names a new project on the New page and scans the selection into it. */
    public static void create(Game game, String name) {
        // The page appears after one tick.
        KineticKeyBindings.press(KineticKeyBindings.Key.K);
        game.host().tick();
        Game.click(Game.button("New Project"));
        Game.click(Game.all(KineticTextField.class).getFirst());
        KineticScreen.type(name);
        Game.click(Game.button("Scan"));
        // The scan is done when the page draws the project's name; at most 4000 ticks.
        game.until(() -> KineticScreen.render().texts().contains(name), 4000);
    }
}
