// Stand-in for the platform's on/off toggle: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A switch showing its on or off label; a click flips it and reports the new state. */
public final class KineticToggle extends KineticControl {
    /** The height of a toggle. */
    public static final int HEIGHT = 20;

    private final Component onLabel;
    private final Component offLabel;
    @Nullable
    private final Consumer<Boolean> onChange;
    private boolean value;

    /** A toggle starting at value, with the labels shown when on and off. */
    public KineticToggle(int x, int y, int width, boolean value, Component onLabel, Component offLabel,
            @Nullable Consumer<Boolean> onChange) {
        super(x, y, width, HEIGHT);
        this.value = value;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.onChange = onChange;
    }

    /** Whether the toggle is on. */
    public boolean value() {
        return value;
    }

    /** Sets the state; fires onChange when it changes. */
    public void setValue(boolean value) {
        if (this.value == value) return;
        this.value = value;
        if (onChange != null) onChange.accept(value);
    }

    /** The label shown for the current state. */
    public String text() {
        return (value ? onLabel : offLabel).getString();
    }

    @Override
    public void mouseClicked(MouseInput input) {
        setValue(!value);
    }

    @Override
    public void render(KineticGraphics g) {
        g.scrollingText(value ? onLabel : offLabel, x() + 4, y() + 6, width() - 8, -1, false);
    }
}
