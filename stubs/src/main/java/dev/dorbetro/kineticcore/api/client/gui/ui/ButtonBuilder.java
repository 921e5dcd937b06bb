// Stand-in for the platform's button builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Collects a button's settings; build adds it to the page. */
public final class ButtonBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private Component text = Component.empty();
    @Nullable
    private Component tooltip;
    @Nullable
    private Consumer<KineticButton> onClick;
    private boolean enabled = true;

    ButtonBuilder(KineticUi ui, int x, int y, int width) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** The label. */
    public ButtonBuilder text(Component text) {
        this.text = text;
        return this;
    }

    /** The tooltip shown on hover. */
    public ButtonBuilder tooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** What a click runs. */
    public ButtonBuilder onClick(Runnable onClick) {
        this.onClick = button -> onClick.run();
        return this;
    }

    /** What a click does, given the button (to change its label, say). */
    public ButtonBuilder onClick(Consumer<KineticButton> onClick) {
        this.onClick = onClick;
        return this;
    }

    /** Whether the button takes clicks. */
    public ButtonBuilder enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Adds the button to the page. */
    public KineticButton build() {
        KineticButton button = new KineticButton(x, y, width, text, onClick);
        button.setEnabled(enabled);
        button.setTooltip(tooltip);
        return ui.add(button);
    }
}
