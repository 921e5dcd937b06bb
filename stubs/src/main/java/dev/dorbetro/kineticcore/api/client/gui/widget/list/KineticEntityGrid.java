// Stand-in for the platform's entity grid: the members this project calls; draws no entities.
package dev.dorbetro.kineticcore.api.client.gui.widget.list;

import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Square cells of entities, filled row by row and scrolled vertically; a click reports the index
 * of the cell under it (which may be past the last item).
 */
public final class KineticEntityGrid extends KineticControl {
    /** The side of a cell. */
    public static final int CELL_SIZE = 24;

    private List<Entry> items = List.of();
    private int scrollOffset;
    @Nullable
    private BiConsumer<Integer, MouseInput> onClick;

    /** An empty grid in the box at x, y of the given size. */
    public KineticEntityGrid(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** One cell: the entity id, its tooltip, and its configured, selected and error marks. */
    public record Entry(String entityId, Component tooltip, boolean configured, boolean selected, boolean error) {
    }

    /** Replaces the cells. */
    public void setItems(List<Entry> items) {
        this.items = List.copyOf(items);
        setScrollOffset(scrollOffset);
    }

    /** The cells, in order. */
    public List<Entry> items() {
        return items;
    }

    /** The scroll position in pixels. */
    public int scrollOffset() {
        return scrollOffset;
    }

    /** Scrolls to a pixel position, kept within the grid's content. */
    public void setScrollOffset(int offset) {
        int rows = (items.size() + columns() - 1) / columns();
        scrollOffset = Math.max(0, Math.min(offset, rows * CELL_SIZE - height()));
    }

    /** Sets what a click on a cell does, given the cell's index and the click. */
    public void onClick(BiConsumer<Integer, MouseInput> handler) {
        onClick = handler;
    }

    private int columns() {
        return Math.max(1, width() / CELL_SIZE);
    }

    @Override
    public void mouseClicked(MouseInput input) {
        int column = (int) Math.floor((input.x() - x()) / CELL_SIZE);
        int row = (int) Math.floor((input.y() - y() + scrollOffset) / CELL_SIZE);
        if (onClick != null && column < columns()) onClick.accept(row * columns() + column, input);
    }
}
