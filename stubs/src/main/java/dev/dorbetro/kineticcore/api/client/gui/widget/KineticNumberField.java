// Stand-in for the platform's number field: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.widget;

import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * A text field for a number within a range; takes digits, '-' when negatives are allowed, and '.'
 * for decimals.
 */
public final class KineticNumberField extends KineticTextField {
    private final NumberType type;
    private final double min;
    private final double max;
    private final boolean allowNegative;
    private final boolean optional;
    private final int defaultValue;

    /**
     * A number field accepting min to max; negatives are typed when allowNegative or min is below
     * zero; an optional field may be left empty; onChange gets each new text.
     */
    public KineticNumberField(int x, int y, int width, NumberType type, @Nullable Component label,
            double min, double max, boolean allowNegative, boolean optional, int defaultValue,
            @Nullable Consumer<String> onChange) {
        super(x, y, width, "", label, null, 32, onChange);
        this.type = type;
        this.min = min;
        this.max = max;
        this.allowNegative = allowNegative;
        this.optional = optional;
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

    /** The value, null when the text is not a finite number within the range. */
    @Nullable
    public Double getDoubleValue() {
        try {
            double value = Double.parseDouble(text().trim());
            return !Double.isFinite(value) || value < min || value > max ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Replaces the text with a whole number (firing the change callback when it changes). */
    public void setIntValue(int value) {
        setTextValue(Integer.toString(value));
    }

    @Override
    public boolean isTextValid() {
        if (text().isBlank()) return optional;
        return (type == NumberType.INT ? getIntValue() != null : getDoubleValue() != null) && super.isTextValid();
    }

    @Override
    protected boolean accepts(char c) {
        return c >= '0' && c <= '9' || c == '-' && (allowNegative || min < 0) || c == '.' && type == NumberType.DECIMAL;
    }
}
