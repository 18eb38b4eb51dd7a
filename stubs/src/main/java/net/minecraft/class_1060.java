package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's texture manager: textures by identifier. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** Stand-in: the texture registered under this identifier, or null. */
    public class_1044 standInGet(class_2960 id) {
        return textures.get(id);
    }
}
