package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import standin.game.Out;

/** Stand-in for Minecraft's texture manager: keeps the textures registered by id. */
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
        Out.line("event", "texture " + id + " registered " + texture.standInSize());
    }

    public class_1043 standInTexture(class_2960 id) {
        return textures.get(id);
    }
}
