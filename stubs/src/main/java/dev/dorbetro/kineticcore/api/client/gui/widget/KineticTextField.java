// Stand-in for the platform's text field: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A one-line text field; typing appends at the end, Backspace removes the last character. */
public class KineticTextField extends KineticControl {
    /** The height of a field. */
    public static final int HEIGHT = 20;

    @Nullable
    private final Component label;
    @Nullable
    private final Component placeholder;
    private final int maxLength;
    @Nullable
    private final Consumer<String> onChange;
    private String value;

    /** A field holding value, at most maxLength characters; onChange gets each new text. */
    public KineticTextField(int x, int y, int width, String value, @Nullable Component label,
            @Nullable Component placeholder, int maxLength, @Nullable Consumer<String> onChange) {
        super(x, y, width, HEIGHT);
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.label = label;
        this.placeholder = placeholder;
        this.maxLength = maxLength;
        this.onChange = onChange;
    }

    /** Replaces the text (cut to the maximum length); fires the change callback when it changes. */
    public void setTextValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (next.equals(value)) return;
        value = next;
        if (onChange != null) onChange.accept(value);
    }

    @Override
    public String text() {
        return value;
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    /** Whether a typed character may go into the field. */
    protected boolean accepts(char c) {
        return c >= ' ' && c != 127 && c != '§';
    }

    @Override
    public void charTyped(char c) {
        if (isEnabled() && accepts(c) && value.length() < maxLength) setTextValue(value + c);
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        if (input.key() == KeyInput.BACKSPACE) {
            if (!value.isEmpty()) setTextValue(value.substring(0, value.length() - 1));
            return true;
        }
        // The cursor stays at the end, so Delete has nothing after it to remove.
        return input.key() == KeyInput.DELETE;
    }
}
