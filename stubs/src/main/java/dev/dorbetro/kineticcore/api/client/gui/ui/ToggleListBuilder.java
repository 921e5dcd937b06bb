// Stand-in for the platform's toggle list builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.list.KineticToggleList;
import dev.dorbetro.kineticcore.api.client.gui.widget.list.ToggleItem;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/** Collects a toggle list's settings; build adds it to the page. */
public final class ToggleListBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final List<ToggleItem> items;
    private boolean textRows;
    @Nullable
    private BiConsumer<Integer, Boolean> onToggle;

    ToggleListBuilder(KineticUi ui, int x, int y, int width, int height, List<ToggleItem> items) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.items = items;
    }

    /** Rows show their label only. */
    public ToggleListBuilder textRows() {
        textRows = true;
        return this;
    }

    /** Called with a row's index and its new state when it flips. */
    public ToggleListBuilder onToggle(BiConsumer<Integer, Boolean> onToggle) {
        this.onToggle = onToggle;
        return this;
    }

    /** Adds the list to the page. */
    public KineticToggleList build() {
        return ui.add(new KineticToggleList(x, y, width, height, items, textRows, onToggle));
    }
}
