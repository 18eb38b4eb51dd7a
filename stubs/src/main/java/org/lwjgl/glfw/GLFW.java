package org.lwjgl.glfw;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for LWJGL's GLFW: the key constants the mods use, and key and mouse polling that reads
 * what the stand-in client holds down (there is no real window).
 */
public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOD_SHIFT = 0x1;
    public static final int GLFW_MOD_CONTROL = 0x2;
    public static final int GLFW_MOD_ALT = 0x4;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_2 = 50;
    public static final int GLFW_KEY_3 = 51;
    public static final int GLFW_KEY_4 = 52;
    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_R = 82;
    public static final int GLFW_KEY_T = 84;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;

    private static final Set<Integer> KEYS_DOWN = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> BUTTONS_DOWN = ConcurrentHashMap.newKeySet();

    private GLFW() {
    }

    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** Stand-in: a key goes down or up. */
    public static void standInKey(int key, boolean down) {
        if (down) KEYS_DOWN.add(key);
        else KEYS_DOWN.remove(key);
    }

    /** Stand-in: a mouse button goes down or up. */
    public static void standInButton(int button, boolean down) {
        if (down) BUTTONS_DOWN.add(button);
        else BUTTONS_DOWN.remove(button);
    }

    /** Stand-in: the code of a key named as in "key.keyboard.left.control" or "escape"; -1 if unknown. */
    public static int standInKeyCode(String name) {
        String constant = "GLFW_KEY_" + name.replaceFirst("^key\\.keyboard\\.", "").replace('.', '_').toUpperCase(Locale.ROOT);
        for (Field field : GLFW.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().equals(constant)) {
                try {
                    return field.getInt(null);
                } catch (IllegalAccessException exception) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
