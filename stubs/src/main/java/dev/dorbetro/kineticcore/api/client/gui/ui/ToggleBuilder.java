// Stand-in for the platform's toggle builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticToggle;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Collects a toggle's settings; build adds it to the page. */
public final class ToggleBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private boolean value;
    private Component onLabel = Component.empty();
    private Component offLabel = Component.empty();
    @Nullable
    private Component tooltip;
    @Nullable
    private Consumer<Boolean> onChange;

    ToggleBuilder(KineticUi ui, int x, int y, int width) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** The starting state (off unless set). */
    public ToggleBuilder value(boolean value) {
        this.value = value;
        return this;
    }

    /** The labels shown when on and when off. */
    public ToggleBuilder labels(Component onLabel, Component offLabel) {
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        return this;
    }

    /** The tooltip shown on hover. */
    public ToggleBuilder tooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Called with the new state when it flips. */
    public ToggleBuilder onChange(Consumer<Boolean> onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Adds the toggle to the page. */
    public KineticToggle build() {
        KineticToggle toggle = new KineticToggle(x, y, width, value, onLabel, offLabel, onChange);
        toggle.setTooltip(tooltip);
        return ui.add(toggle);
    }
}
