// Stand-in for the platform's on-screen overlays: records the toasts shown.
package dev.dorbetro.kineticcore.api.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Toasts over the game screen; here each one's text is kept, in order. */
public final class KineticOverlays {
    private static final List<String> TOASTS = new ArrayList<>();

    private KineticOverlays() {
    }

    /** Shows a short message in the corner of the screen. */
    public static synchronized void toast(Component message) {
        TOASTS.add(message.getString());
    }

    /** The text of the toasts shown so far, in order. */
    public static synchronized List<String> toasts() {
        return List.copyOf(TOASTS);
    }

    /** Forgets the toasts shown. */
    public static synchronized void clear() {
        TOASTS.clear();
    }
}
