// Stand-in for the platform's dropdown: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * A button showing the chosen option; a click opens the option list below it (one button height
 * per option) and a click on an option picks it and closes the list.
 */
public final class KineticDropdown extends KineticButton {
    private final List<Option> options;
    @Nullable
    private final Consumer<String> onChange;
    private String selected;
    private boolean expanded;

    /** One choice: the value reported, its label and an optional tooltip. */
    public record Option(String value, Component label, @Nullable Component tooltip) {
        /** A choice without a tooltip. */
        public Option(String value, Component label) {
            this(value, label, null);
        }
    }

    /** A dropdown over options showing selected (the first option when it is not one of them). */
    public KineticDropdown(int x, int y, int width, List<Option> options, @Nullable String selected,
            @Nullable Consumer<String> onChange) {
        super(x, y, width, Component.empty(), (Consumer<KineticButton>) null);
        this.options = List.copyOf(options);
        this.onChange = onChange;
        this.selected = option(selected) != null ? selected : this.options.isEmpty() ? "" : this.options.get(0).value();
    }

    /** The options, in order. */
    public List<Option> options() {
        return options;
    }

    /** The chosen option's value. */
    public String selectedValue() {
        return selected;
    }

    /** Chooses the option with this value (ignored when there is none); fires onChange when it changes. */
    public void setSelectedValue(String value) {
        if (option(value) == null || value.equals(selected)) return;
        selected = value;
        if (onChange != null) onChange.accept(value);
    }

    @Nullable
    private Option option(@Nullable String value) {
        for (Option option : options) {
            if (option.value().equals(value)) return option;
        }
        return null;
    }

    @Override
    public String text() {
        Option option = option(selected);
        return option == null ? "" : option.label().getString();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void collapse() {
        expanded = false;
    }

    @Override
    public boolean contains(double px, double py) {
        int rows = expanded ? options.size() + 1 : 1;
        return px >= x() && py >= y() && px < x() + width() && py < y() + rows * HEIGHT;
    }

    @Override
    public void mouseClicked(MouseInput input) {
        if (!expanded) {
            expanded = true;
            return;
        }
        expanded = false;
        int row = (int) Math.floor((input.y() - y()) / HEIGHT) - 1;
        if (row < 0 || row >= options.size()) return;
        selected = options.get(row).value();
        if (onChange != null) onChange.accept(selected);
    }

    @Override
    public void render(KineticGraphics g) {
        super.render(g);
        if (!expanded) return;
        for (int i = 0; i < options.size(); i++) {
            g.scrollingText(options.get(i).label(), x() + 4, y() + (i + 1) * HEIGHT + 6, width() - 8, -1, false);
        }
    }
}
