package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's key binding. All bindings are kept by translation key, so the
 * stand-in client can press one by name; a press is both "held" ({@link #method_1434}) and
 * counted for {@link #method_1436}.
 */
public class class_304 {
    private static final Map<String, class_304> ALL = new LinkedHashMap<>();

    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
        ALL.put(translationKey, this);
    }

    public boolean method_1434() {
        return pressed;
    }

    /** True once for each press not yet handled. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Stand-in: the key goes down (counted as a press) or up. */
    public void standInSetPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    /** Stand-in: the GLFW key code it is bound to, -1 when unbound. */
    public int standInCode() {
        return code;
    }

    public static class_304 standInByKey(String translationKey) {
        return ALL.get(translationKey);
    }

    public static Collection<class_304> standInAll() {
        return ALL.values();
    }

    /** Stand-in for a key binding category in the controls screen. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
