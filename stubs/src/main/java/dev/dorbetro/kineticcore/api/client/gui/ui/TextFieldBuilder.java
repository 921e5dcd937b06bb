// Stand-in for the platform's text field builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Collects a text field's settings; build adds it to the page. */
public final class TextFieldBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private String value = "";
    @Nullable
    private Component label;
    @Nullable
    private Component placeholder;
    private int maxLength = 32;
    @Nullable
    private Consumer<String> onChange;

    TextFieldBuilder(KineticUi ui, int x, int y, int width) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    /** The starting text (set without firing onChange). */
    public TextFieldBuilder value(String value) {
        this.value = value;
        return this;
    }

    /** The field's accessible label. */
    public TextFieldBuilder label(Component label) {
        this.label = label;
        return this;
    }

    /** The hint shown while the field is empty. */
    public TextFieldBuilder placeholder(Component placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The most characters the field holds (32 unless set). */
    public TextFieldBuilder maxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /** Called with the new text on every change. */
    public TextFieldBuilder onChange(Consumer<String> onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Adds the field to the page. */
    public KineticTextField build() {
        return ui.add(new KineticTextField(x, y, width, value, label, placeholder, maxLength, onChange));
    }
}
