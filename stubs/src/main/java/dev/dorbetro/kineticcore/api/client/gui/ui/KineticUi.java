// Stand-in for the platform's control builders: records every control built on the page.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.ToggleItem;

import java.util.List;
import java.util.function.Consumer;

/** Builds controls onto a page; each built control is handed to the page's control list. */
public final class KineticUi {
    private final Consumer<KineticControl> sink;

    /** A builder that hands each built control to sink (the page's list). */
    public KineticUi(Consumer<KineticControl> sink) {
        this.sink = sink;
    }

    /** Adds a control to the page and returns it. */
    public <T extends KineticControl> T add(T control) {
        sink.accept(control);
        return control;
    }

    /** Starts a button at x, y of the given width. */
    public ButtonBuilder button(int x, int y, int width) {
        return new ButtonBuilder(this, x, y, width);
    }

    /** Starts a text field at x, y of the given width. */
    public TextFieldBuilder textField(int x, int y, int width) {
        return new TextFieldBuilder(this, x, y, width);
    }

    /** Starts a number field at x, y of the given width. */
    public NumberFieldBuilder numberField(int x, int y, int width, NumberType type) {
        return new NumberFieldBuilder(this, x, y, width, type);
    }

    /** Starts a dropdown at x, y of the given width over the options. */
    public DropdownBuilder dropdown(int x, int y, int width, List<KineticDropdown.Option> options) {
        return new DropdownBuilder(this, x, y, width, options);
    }

    /** Starts an on/off toggle at x, y of the given width. */
    public ToggleBuilder toggle(int x, int y, int width) {
        return new ToggleBuilder(this, x, y, width);
    }

    /** Starts a list of toggle rows in the given box. */
    public ToggleListBuilder toggleList(int x, int y, int width, int height, List<ToggleItem> items) {
        return new ToggleListBuilder(this, x, y, width, height, items);
    }
}
