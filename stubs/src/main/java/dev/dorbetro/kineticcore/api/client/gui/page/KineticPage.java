// Stand-in for the platform's GUI page: the members this project calls and overrides.
package dev.dorbetro.kineticcore.api.client.gui.page;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseDragInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A page on a fixed-size canvas: build adds its controls, the render hooks draw around them, and
 * the input hooks see clicks and keys before the controls do ({@link KineticScreen} routes them).
 */
public abstract class KineticPage {
    private final Component title;
    private int width = 640;
    private int height = 360;
    final List<KineticControl> controls = new ArrayList<>();
    @Nullable
    KineticControl focused;
    @Nullable
    BooleanSupplier deleteEnabled;
    @Nullable
    Runnable deleteAction;
    final List<Component> tooltip = new ArrayList<>();

    /** A page with a title and a 640 by 360 canvas until useCanvas says otherwise. */
    protected KineticPage(Component title) {
        this.title = title;
    }

    /** The page's title. */
    public Component title() {
        return title;
    }

    /** Sets the canvas size; margin is the room kept around it on the game screen. */
    protected void useCanvas(int width, int height, int margin) {
        this.width = width;
        this.height = height;
    }

    /** Canvas width. */
    public int width() {
        return width;
    }

    /** Canvas height. */
    public int height() {
        return height;
    }

    /** Adds the page's controls. */
    protected abstract void build(KineticUi ui);

    /** Drops every control (and the focus) and runs build again. */
    public void rebuild() {
        controls.clear();
        focus(null);
        build(ui());
    }

    /** A builder adding controls to this page. */
    protected KineticUi ui() {
        return new KineticUi(controls::add);
    }

    /** Gives the keyboard focus to control (null: to none). */
    void focus(@Nullable KineticControl control) {
        if (focused != null) focused.setControlFocused(false);
        focused = control;
        if (control != null) control.setControlFocused(true);
    }

    /** The control with the keyboard focus, null when none has it. */
    @Nullable
    protected KineticControl focusedControl() {
        return focused;
    }

    /** Takes the keyboard focus from the control holding it. */
    protected void clearFocus() {
        focus(null);
    }

    /** Leaves the page as Back would: unless onCloseRequested keeps it, shows the page below (or closes the screen). */
    protected void close() {
        if (!onCloseRequested()) KineticGui.navigateBack();
    }

    /** Leaves the page without asking: shows the page below (or closes the screen). */
    protected void navigateBack() {
        KineticGui.navigateBack();
    }

    /** Shows a page over this one. */
    protected void openChild(KineticPage page) {
        KineticGui.openChild(page);
    }

    /**
     * Asks for confirmation over this page: a dialog with a title, a message and two buttons; either
     * button closes the dialog and then runs its action (Escape counts as cancel).
     */
    protected void openDialog(Component title, Component message, Component confirm, Component cancel,
            Runnable onConfirm, Runnable onCancel) {
        KineticGui.openChild(new KineticDialog(title, message, confirm, cancel, onConfirm, onCancel));
    }

    /** Makes the Delete key run action while enabled says so and no control used the key. */
    protected void bindDeleteAction(BooleanSupplier enabled, Runnable action) {
        deleteEnabled = enabled;
        deleteAction = action;
    }

    /** Drawn below the controls. */
    protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Drawn above the controls. */
    protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Shows a tooltip of one line at the mouse for the frame being drawn. */
    protected void showTooltip(Component line) {
        tooltip.clear();
        tooltip.add(line);
    }

    /** Shows a tooltip of several lines at the mouse for the frame being drawn. */
    protected void showTooltip(List<Component> lines) {
        tooltip.clear();
        tooltip.addAll(lines);
    }

    /** Shows an item's tooltip (here its id) followed by extra lines for the frame being drawn. */
    protected void showItemTooltip(ItemStack stack, List<Component> lines) {
        tooltip.clear();
        tooltip.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()))));
        tooltip.addAll(lines);
    }

    /** Places the tooltip next to the box at x, y of the given size instead of at the mouse. */
    protected void tooltipAnchor(int x, int y, int width, int height) {
    }

    /** Drawn last, where the page shows tooltips for the mouse position. */
    protected void renderTooltips(int mouseX, int mouseY) {
    }

    /** Runs once a client tick while the page is current. */
    protected void onTick() {
    }

    /** Runs when the page leaves the stack. */
    protected void onRemoved() {
    }

    /** Sees every click first; true stops it reaching the controls. */
    protected boolean onMouseClick(MouseInput input) {
        return false;
    }

    /** Sees the pointer moving with a button held; true when the page used it. */
    protected boolean onMouseDrag(MouseDragInput input) {
        return false;
    }

    /** Sees a button being released; true when the page used it. */
    protected boolean onMouseRelease(MouseInput input) {
        return false;
    }

    /** Sees every key first; true stops it reaching the focused control. */
    protected boolean onKeyPress(KeyInput input) {
        return false;
    }

    /** Asked when Escape would leave the page; true keeps the page open. */
    protected boolean onCloseRequested() {
        return false;
    }
}
