// Stand-in for the platform's text field: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.input.KeyInput;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;

import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A one-line text field; typing appends at the end, Backspace removes the last character. */
public class KineticTextField extends KineticControl {
    /** The height of a field. */
    public static final int HEIGHT = 20;

    @Nullable
    private final Component label;
    @Nullable
    private Component placeholder;
    private int maxLength;
    @Nullable
    private Consumer<String> onChange;
    @Nullable
    private Predicate<String> validator;
    private String defaultText = "";
    private boolean editable = true;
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

    /** The text. */
    public String textValue() {
        return value;
    }

    /** The text (the name the host's input path and tests use). */
    public String text() {
        return value;
    }

    /** Sets what each change of the text calls, replacing the one given before. */
    public void onTextChange(@Nullable Consumer<String> onChange) {
        this.onChange = onChange;
    }

    /** Sets the most characters the field holds; longer text is cut. */
    public void limitTextLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setTextValue(value);
    }

    /** Sets the text the field's reset goes back to. */
    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    /** The text the field's reset goes back to. */
    public String defaultText() {
        return defaultText;
    }

    /** Sets the hint shown while the field is empty. */
    public void setPlaceholder(@Nullable Component placeholder) {
        this.placeholder = placeholder;
    }

    /** Sets the test that marks the text as invalid (shown in the error colour) when it fails. */
    public void setValidator(@Nullable Predicate<String> validator) {
        this.validator = validator;
    }

    /** Whether the text passes the validator (always, when there is none). */
    public boolean isTextValid() {
        return validator == null || validator.test(value);
    }

    /** Whether typing may change the text. */
    public void setTextEditable(boolean editable) {
        this.editable = editable;
    }

    /** Flashes the field to show its value is refused; a visual effect, so nothing here. */
    public void flashValidationError() {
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
        if (isEnabled() && editable && accepts(c) && value.length() < maxLength) setTextValue(value + c);
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        if (input.key() == KeyInput.BACKSPACE) {
            if (editable && isEnabled() && !value.isEmpty()) setTextValue(value.substring(0, value.length() - 1));
            return true;
        }
        // The cursor stays at the end, so Delete has nothing after it to remove.
        return input.key() == KeyInput.DELETE;
    }

    @Override
    public void render(KineticGraphics g) {
        Component shown = !value.isEmpty() ? Component.literal(value) : placeholder;
        if (shown != null && !shown.getString().isEmpty()) {
            g.scrollingText(shown, x() + 4, y() + 6, width() - 8, -1, false);
        }
    }
}
