// Stand-in for the platform's page stack: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

/** The stack of pages the client's screen shows; the top one is current. */
public final class KineticGui {
    private static final Deque<KineticPage> PAGES = new ArrayDeque<>();

    private KineticGui() {
    }

    /** Pushes a page over the current one and builds it. */
    public static void openChild(KineticPage page) {
        PAGES.push(page);
        page.rebuild();
    }

    /** Pops the current page, showing the one below it (or none). */
    public static void navigateBack() {
        PAGES.poll();
    }

    /** Empties the stack: the screen closes. */
    public static void closeScreen() {
        PAGES.clear();
    }

    /** The page on top, null when the screen is closed. */
    @Nullable
    public static KineticPage currentPage() {
        return PAGES.peek();
    }
}
