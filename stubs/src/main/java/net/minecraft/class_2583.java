package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for Minecraft's text style: formattings and a click event. */
public record class_2583(Set<class_124> formattings, class_2558 clickEvent) {
    public static final class_2583 field_24360 = new class_2583(Set.of(), null);

    public class_2583 method_10958(class_2558 event) {
        return new class_2583(formattings, event);
    }

    class_2583 withFormatting(class_124 formatting) {
        Set<class_124> next = formattings.isEmpty() ? EnumSet.noneOf(class_124.class) : EnumSet.copyOf(formattings);
        next.add(formatting);
        return new class_2583(Set.copyOf(next), clickEvent);
    }
}
