// Stand-in for the platform's number field: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A text field for a whole number within a range; takes digits, and '-' when the range allows. */
public final class KineticNumberField extends KineticTextField {
    private final NumberType type;
    private final int min;
    private final int max;
    private final int defaultValue;

    /** A number field accepting min to max; onChange gets each new text. */
    public KineticNumberField(int x, int y, int width, NumberType type, @Nullable Component label,
            int min, int max, int defaultValue, @Nullable Consumer<String> onChange) {
        super(x, y, width, "", label, null, 32, onChange);
        this.type = type;
        this.min = min;
        this.max = max;
        this.defaultValue = defaultValue;
    }

    /** The value, null when the text is not a whole number within the range. */
    @Nullable
    public Integer getIntValue() {
        try {
            int value = Integer.parseInt(text().trim());
            return value < min || value > max ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Flashes the field to show its value is refused; a visual effect, so nothing here. */
    public void flashValidationError() {
    }

    @Override
    protected boolean accepts(char c) {
        return c >= '0' && c <= '9' || c == '-' && min < 0;
    }
}
