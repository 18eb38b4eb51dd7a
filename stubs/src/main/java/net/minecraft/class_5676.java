package net.minecraft;

import java.util.List;
import java.util.function.Function;

/** Stand-in for Minecraft's cycling button: "option: value"; each press shows the next value. */
public class class_5676<T> extends class_4264 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueText;
    private final class_5678<T> callback;
    private T value;

    class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, Function<T, class_2561> valueText,
            T value, class_5678<T> callback) {
        super(x, y, width, height, label(optionText, valueText.apply(value)));
        this.optionText = optionText;
        this.values = values;
        this.valueText = valueText;
        this.callback = callback;
        this.value = value;
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueText, T initial) {
        return new class_5677<>(valueText, initial);
    }

    public static class_5677<Boolean> method_32614(boolean initial) {
        return new class_5677<Boolean>(on -> on ? class_5244.field_24332 : class_5244.field_24333, initial)
                .method_32624(true, false);
    }

    @Override
    public void method_25306() {
        // A press always steps forward and wraps to the first value, unlike Minecraft, where shift
        // steps back and scrolling also cycles.
        value = values.get((values.indexOf(value) + 1) % values.size());
        method_25355(label(optionText, valueText.apply(value)));
        callback.onValueChange(this, value);
    }

    private static class_2561 label(class_2561 optionText, class_2561 valueText) {
        // The label is the option text, a colon and the value joined directly, unlike Minecraft,
        // which builds it from a translated option-value text.
        return optionText.method_27661().method_27693(": ").method_10852(valueText);
    }

    /** Told of each new value. */
    @FunctionalInterface
    public interface class_5678<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    /** Builds a cycling button. */
    public static class class_5677<T> {
        private final Function<T, class_2561> valueText;
        private final T initial;
        private List<T> values = List.of();

        class_5677(Function<T, class_2561> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            this.values = List.of(values);
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5678<T> callback) {
            return new class_5676<>(x, y, width, height, optionText, values, valueText, initial, callback);
        }
    }
}
