// Stand-in for the platform's number field builder: the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.ui;

import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** Collects a number field's settings; build adds it to the page. */
public final class NumberFieldBuilder {
    private final KineticUi ui;
    private final int x;
    private final int y;
    private final int width;
    private final NumberType type;
    @Nullable
    private Component label;
    @Nullable
    private Component tooltip;
    private double min = Integer.MIN_VALUE;
    private double max = Integer.MAX_VALUE;
    private boolean allowNegative;
    private boolean optional;
    @Nullable
    private String value;
    private int defaultValue;
    @Nullable
    private Consumer<String> onChange;

    NumberFieldBuilder(KineticUi ui, int x, int y, int width, NumberType type) {
        this.ui = ui;
        this.x = x;
        this.y = y;
        this.width = width;
        this.type = type;
    }

    /** The field's accessible label. */
    public NumberFieldBuilder label(Component label) {
        this.label = label;
        return this;
    }

    /** The accepted values, min and max included. */
    public NumberFieldBuilder range(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /** The accepted values of a decimal field, min and max included. */
    public NumberFieldBuilder range(double min, double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /** Whether '-' may be typed (it may anyway when the range goes below zero). */
    public NumberFieldBuilder allowNegative(boolean allowNegative) {
        this.allowNegative = allowNegative;
        return this;
    }

    /** Lets the field be left empty. */
    public NumberFieldBuilder optional() {
        this.optional = true;
        return this;
    }

    /** The starting value (set without firing onChange). */
    public NumberFieldBuilder value(int value) {
        this.value = Integer.toString(value);
        return this;
    }

    /** The value the field resets to. */
    public NumberFieldBuilder defaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /** The tooltip shown on hover. */
    public NumberFieldBuilder tooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Called with the new text on every change. */
    public NumberFieldBuilder onChange(Consumer<String> onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Adds the field to the page. */
    public KineticNumberField build() {
        KineticNumberField field = new KineticNumberField(x, y, width, type, label, min, max, allowNegative, optional,
                defaultValue, null);
        if (value != null) field.setTextValue(value);
        field.onTextChange(onChange);
        field.setTooltip(tooltip);
        return ui.add(field);
    }
}
