// Stand-in for the platform's button: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A button that runs its action when clicked. */
public class KineticButton extends KineticControl {
    /** The height of a button. */
    public static final int HEIGHT = 20;

    private Component label;
    @Nullable
    private final Consumer<KineticButton> onClick;
    private boolean selected;

    /** A button with a label and what a click runs. */
    public KineticButton(int x, int y, int width, Component label, @Nullable Runnable onClick) {
        this(x, y, width, label, onClick == null ? null : button -> onClick.run());
    }

    /** A button with a label and what a click does, given the button. */
    public KineticButton(int x, int y, int width, Component label, @Nullable Consumer<KineticButton> onClick) {
        super(x, y, width, HEIGHT);
        this.label = label;
        this.onClick = onClick;
    }

    /** The label's text. */
    public String text() {
        return label.getString();
    }

    /** Replaces the label. */
    public void setText(Component label) {
        this.label = label;
    }

    /** Marks the button as the chosen one of a group (as a tool bar's current tool). */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Whether the button is marked as chosen. */
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void mouseClicked(MouseInput input) {
        if (onClick != null) onClick.accept(this);
    }

    @Override
    public void render(KineticGraphics g) {
        if (!text().isEmpty()) g.scrollingText(Component.literal(text()), x() + 4, y() + 6, width() - 8, -1, false);
    }
}
