// Stand-in for the platform's dropdown builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/** Collects a dropdown's settings; build adds it to the page. */
public final class DropdownBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private final List<KineticDropdown.Option> options;
    @Nullable
    private String selected;
    @Nullable
    private Consumer<String> onChange;

    DropdownBuilder(KineticUi ui, int x, int y, int width, List<KineticDropdown.Option> options) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
        this.options = options;
    }

    /** The value of the option chosen at first (the first option unless set). */
    public DropdownBuilder selected(String value) {
        this.selected = value;
        return this;
    }

    /** Called with the picked option's value. */
    public DropdownBuilder onChange(Consumer<String> onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Adds the dropdown to the page. */
    public KineticDropdown build() {
        return ui.add(new KineticDropdown(x, y, width, options, selected, onChange));
    }
}
