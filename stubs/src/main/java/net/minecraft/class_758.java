package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.game.Out;

/** Stand-in for Minecraft's fog renderer: asks its fog modifiers each frame and prints the fog. */
public class class_758 {
    private final List<class_11400> modifiers = new ArrayList<>();

    /** Stand-in: the fog modifiers, in the order they are asked. */
    public List<class_11400> standInModifiers() {
        return modifiers;
    }

    /** Stand-in: the fog of one frame. */
    public void standInApplyFog(class_4184 camera, class_638 world, class_1297 cameraEntity, class_9779 tickCounter) {
        for (class_11400 modifier : modifiers) {
            if (!modifier.method_42593(class_5636.NONE, cameraEntity)) continue;
            modifier.method_42591(new class_7285(), camera, world, 12 * 16, tickCounter);
            String color = modifier.method_71655()
                    ? String.format(" #%06X", modifier.method_71654(world, camera, 12, 0.0F) & 0xFFFFFF) : "";
            Out.line("draw", "fog " + modifier.getClass().getSimpleName() + color);
        }
    }
}
