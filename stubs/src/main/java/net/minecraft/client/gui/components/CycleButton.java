// Stand-in for Minecraft's CycleButton (the game is not available here): a button over a list of
// values showing "Label: Value"; a press moves to the next value (wrapping) and reports it.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueToText;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                        Function<T, Component> valueToText, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueToText = valueToText;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueToText, T initialValue) {
        return new Builder<>(valueToText, initialValue);
    }

    public T getValue() {
        return values.get(index);
    }

    /** The label before the value. */
    public Component getName() {
        return name;
    }

    /** Moves to the next value, wrapping, and tells the listener. */
    @Override
    public void onPress() {
        // Always steps forward one value, where the game's cycle button steps back while Shift is
        // held and also cycles on the mouse wheel, which this stub does not handle.
        index = (index + 1) % values.size();
        updateMessage();
        onValueChange.onValueChange(this, getValue());
    }

    private void updateMessage() {
        setMessage(Component.literal(name.getString() + ": " + valueToText.apply(getValue()).getString()));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    /** Builds a cycle button; the initial value is shown first if it is among the values. */
    public static final class Builder<T> {
        private final Function<T, Component> valueToText;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(Function<T, Component> valueToText, T initialValue) {
            this.valueToText = valueToText;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            int index = Math.max(0, values.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, name, values, index, valueToText, onValueChange);
        }
    }
}
