package net.minecraft;

import java.util.List;
import java.util.Locale;

import standin.game.Out;

/**
 * Stand-in for Minecraft's fog renderer: asks its fog modifiers each frame, in order, uses the first
 * that applies and prints the fog. The atmospheric modifier comes last; its fog is the default one
 * and prints nothing.
 */
public class class_758 {
    private static final List<class_11400> field_60586 = List.of(new class_11398());

    /**
     * Stand-in: the fog of one frame. The modifier used gets fog data that starts at three quarters
     * of the view distance (12 chunks) and is full at the view distance.
     */
    public void standInApplyFog(class_4184 camera, class_638 world, class_1297 cameraEntity, class_9779 tickCounter) {
        float viewDistance = 12 * 16;
        for (class_11400 modifier : field_60586) {
            if (!modifier.method_42593(class_5636.NONE, cameraEntity)) continue;
            class_7285 data = new class_7285();
            data.field_60582 = viewDistance * 0.75F;
            data.field_60584 = viewDistance;
            modifier.method_42591(data, camera, world, viewDistance, tickCounter);
            if (modifier instanceof class_11398) return;
            String color = modifier.method_71655()
                    ? String.format(" #%06X", modifier.method_71654(world, camera, 12, 0.0F) & 0xFFFFFF) : "";
            Out.line("draw", "fog " + modifier.getClass().getSimpleName() + color
                    + String.format(Locale.ROOT, " start %.1f end %.1f", data.field_60582, data.field_60584));
            return;
        }
    }
}
