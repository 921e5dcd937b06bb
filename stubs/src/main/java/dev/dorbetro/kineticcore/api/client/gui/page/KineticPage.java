// Stand-in for the platform's GUI page: the members this project calls and overrides.
package dev.dorbetro.kineticcore.api.client.gui.page;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.input.MouseInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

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
        focused = null;
        build(new KineticUi(controls::add));
    }

    /** Closes the whole screen. */
    protected void close() {
        KineticGui.closeScreen();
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

    /** Sees every click first; true stops it reaching the controls. */
    protected boolean onMouseClick(MouseInput input) {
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
