// Stand-in for the platform's confirmation dialog: the page KineticPage.openDialog shows.
package dev.dorbetro.kineticcore.api.client.gui.page;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;

import net.minecraft.network.chat.Component;

/** A small page with a message and two buttons; either closes it first, then runs its action. */
final class KineticDialog extends KineticPage {
    private static final int BUTTON_W = 120;

    private final Component message;
    private final Component confirm;
    private final Component cancel;
    private final Runnable onConfirm;
    private final Runnable onCancel;

    KineticDialog(Component title, Component message, Component confirm, Component cancel, Runnable onConfirm,
            Runnable onCancel) {
        super(title);
        useCanvas(320, 120, 4);
        this.message = message;
        this.confirm = confirm;
        this.cancel = cancel;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void build(KineticUi ui) {
        ui.button(10, height() - 30, BUTTON_W).text(cancel).onClick(() -> leave(onCancel)).build();
        ui.button(width() - 10 - BUTTON_W, height() - 30, BUTTON_W).text(confirm).onClick(() -> leave(onConfirm)).build();
    }

    private void leave(Runnable action) {
        KineticGui.navigateBack();
        action.run();
    }

    @Override
    protected boolean onCloseRequested() {
        leave(onCancel);
        return true;
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        KineticTheme.shadow(g, width(), height());
        KineticTheme.panel(g, 0, 0, width(), height());
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
        g.scrollingTextCentered(title(), width() / 2, 8, width() - 16, KineticTheme.current().text(), false);
        g.wrappedText(message, 10, 28, width() - 20, KineticTheme.current().mutedText());
    }
}
