package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's key binding: counts presses; the `key` action finds it by its name. */
public class class_304 {
    private static final Map<String, class_304> BY_NAME = new LinkedHashMap<>();

    private int timesPressed;

    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        BY_NAME.put(name, this);
    }

    /** True once per press not yet handled. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in: the binding with this name, or null. */
    public static class_304 standInFind(String name) {
        return BY_NAME.get(name);
    }

    /** Stand-in: the player presses and releases the bound key. */
    public void standInPress() {
        timesPressed++;
    }

    /** Stand-in for the key binding category. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
