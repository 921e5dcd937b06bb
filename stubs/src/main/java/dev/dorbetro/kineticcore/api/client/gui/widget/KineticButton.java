// Stand-in for the platform's button: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A button that runs its action when clicked. */
public final class KineticButton extends KineticControl {
    /** The height of a button. */
    public static final int HEIGHT = 20;

    private final Component label;
    @Nullable
    private final Runnable onClick;

    /** A button with a label and what a click runs. */
    public KineticButton(int x, int y, int width, Component label, @Nullable Runnable onClick) {
        super(x, y, width, HEIGHT);
        this.label = label;
        this.onClick = onClick;
    }

    @Override
    public String text() {
        return label.getString();
    }

    @Override
    public void mouseClicked(MouseInput input) {
        if (onClick != null) onClick.run();
    }
}
