// Stand-in for the platform's page stack: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

/** The stack of pages the client's screen shows; the top one is current. */
public final class KineticGui {
    private static final Deque<KineticPage> PAGES = new ArrayDeque<>();

    private KineticGui() {
    }

    /** Shows a page on its own: the pages shown before are removed, then the page is built. */
    public static void open(KineticPage page) {
        closeScreen();
        openChild(page);
    }

    /** Pushes a page over the current one and builds it. */
    public static void openChild(KineticPage page) {
        PAGES.push(page);
        KineticClientRuntime.setCurrentScreen(page);
        page.rebuild();
    }

    /** Pops the current page, showing the one below it (or none). */
    public static void navigateBack() {
        KineticPage page = PAGES.poll();
        KineticClientRuntime.setCurrentScreen(PAGES.peek());
        if (page != null) KineticScreen.removed(page);
    }

    /** Empties the stack, top first: the screen closes. */
    public static void closeScreen() {
        while (!PAGES.isEmpty()) navigateBack();
    }

    /** Whether a page is shown. */
    public static boolean isScreenOpen() {
        return !PAGES.isEmpty();
    }

    /** The page on top, null when the screen is closed. */
    @Nullable
    public static KineticPage currentPage() {
        return PAGES.peek();
    }

    /** The page on top when it is of the given type, else null. */
    @Nullable
    public static <T extends KineticPage> T currentPage(Class<T> type) {
        KineticPage page = PAGES.peek();
        return type.isInstance(page) ? type.cast(page) : null;
    }

    /** The topmost page of the given type anywhere on the stack, null when there is none. */
    @Nullable
    public static <T extends KineticPage> T findPage(Class<T> type) {
        for (KineticPage page : PAGES) {
            if (type.isInstance(page)) return type.cast(page);
        }
        return null;
    }
}
