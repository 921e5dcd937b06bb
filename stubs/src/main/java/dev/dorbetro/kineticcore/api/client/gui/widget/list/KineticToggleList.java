// Stand-in for the platform's toggle list: rows that flip when clicked.
package dev.dorbetro.kineticcore.api.client.gui.widget.list;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/** A list of on/off rows stacked from the top; a click flips an enabled row and reports it. */
public final class KineticToggleList extends KineticControl {
    /** The height of a row. */
    public static final int ROW_HEIGHT = 16;

    private final List<ToggleItem> items;
    private final boolean[] checked;
    private final boolean textRows;
    @Nullable
    private final BiConsumer<Integer, Boolean> onToggle;

    /** Rows from items; onToggle gets a flipped row's index and new state. */
    public KineticToggleList(int x, int y, int width, int height, List<ToggleItem> items, boolean textRows,
            @Nullable BiConsumer<Integer, Boolean> onToggle) {
        super(x, y, width, height);
        this.items = List.copyOf(items);
        this.checked = new boolean[this.items.size()];
        for (int i = 0; i < checked.length; i++) checked[i] = this.items.get(i).checked();
        this.textRows = textRows;
        this.onToggle = onToggle;
    }

    @Override
    public void mouseClicked(MouseInput input) {
        int row = (int) Math.floor((input.y() - y()) / ROW_HEIGHT);
        if (row < 0 || row >= items.size() || !items.get(row).enabled()) return;
        checked[row] = !checked[row];
        if (onToggle != null) onToggle.accept(row, checked[row]);
    }

    @Override
    public void render(KineticGraphics g) {
        for (int i = 0; i < items.size(); i++) {
            g.scrollingText(items.get(i).label(), x() + 16, y() + i * ROW_HEIGHT + 4, width() - 20, -1, false);
        }
    }
}
