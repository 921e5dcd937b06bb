// Stand-in for the platform's scrolling row list: the members this project calls and overrides.
package dev.dorbetro.kineticcore.api.client.gui.widget.list;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.List;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Rows of equal height stacked from the top and scrolled vertically; subclasses draw each row. A
 * click goes to onRowClick with the row under it; a left click it leaves unhandled selects the row.
 */
public abstract class KineticRowList<T> extends KineticControl {
    private final int rowHeight;
    private List<T> items = List.of();
    private int scrollOffset;
    private int selectedIndex = -1;
    @Nullable
    private IntConsumer onSelect;

    /** An empty list in the box at x, y of the given size, with rows rowHeight tall. */
    protected KineticRowList(int x, int y, int width, int height, int rowHeight) {
        super(x, y, width, height);
        this.rowHeight = rowHeight;
    }

    /** Replaces the rows, keeping the scroll position within the new content. */
    public void setItems(List<T> items) {
        this.items = List.copyOf(items);
        if (selectedIndex >= this.items.size()) selectedIndex = -1;
        setScrollOffset(scrollOffset);
    }

    /** The rows, in order. */
    public List<T> items() {
        return items;
    }

    /** The scroll position in pixels. */
    public int scrollOffset() {
        return scrollOffset;
    }

    /** Scrolls to a pixel position, kept within the list's content. */
    public void setScrollOffset(int offset) {
        scrollOffset = Math.max(0, Math.min(offset, items.size() * rowHeight - height()));
    }

    /** Scrolls the least needed to show the row at index (nothing for an index outside the rows). */
    public void scrollTo(int index) {
        if (index < 0 || index >= items.size()) return;
        int top = index * rowHeight;
        if (top < scrollOffset) setScrollOffset(top);
        else if (top + rowHeight > scrollOffset + height()) setScrollOffset(top + rowHeight - height());
    }

    /** Marks the row at index as selected (-1 for none) without reporting it. */
    public void setSelectedIndex(int index) {
        selectedIndex = index >= 0 && index < items.size() ? index : -1;
    }

    /** Sets what selecting a row by a click reports, given the row's index. */
    public void setOnSelect(IntConsumer onSelect) {
        this.onSelect = onSelect;
    }

    /** Draws one row in its box. */
    protected abstract void renderRow(KineticGraphics g, T item, int index, int x, int y, int width, int height,
            boolean hovered, boolean selected);

    /** Draws a row's background before the row; draws nothing unless overridden. */
    protected void renderRowBackground(KineticGraphics g, int index, int x, int y, int width, int height,
            boolean hovered, boolean selected) {
    }

    /** A click on a row; true when the row used it. */
    protected boolean onRowClick(T item, int index, MouseInput input) {
        return false;
    }

    /** What the list shows when it has no rows. */
    protected Component emptyText() {
        return Component.empty();
    }

    @Override
    public void mouseClicked(MouseInput input) {
        int index = (int) Math.floor((input.y() - y() + scrollOffset) / rowHeight);
        if (index < 0 || index >= items.size()) return;
        if (onRowClick(items.get(index), index, input) || !input.isLeft()) return;
        selectedIndex = index;
        if (onSelect != null) onSelect.accept(index);
    }

    @Override
    public void render(KineticGraphics g) {
        if (items.isEmpty()) {
            Component empty = emptyText();
            if (!empty.getString().isEmpty()) {
                g.scrollingTextCentered(empty, x() + width() / 2, y() + height() / 2, width() - 8, -1, false);
            }
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            int top = y() + i * rowHeight - scrollOffset;
            if (top + rowHeight <= y() || top >= y() + height()) continue;
            renderRowBackground(g, i, x(), top, width(), rowHeight, false, i == selectedIndex);
            renderRow(g, items.get(i), i, x(), top, width(), rowHeight, false, i == selectedIndex);
        }
    }
}
