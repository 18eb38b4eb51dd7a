package net.minecraft;

import java.util.Locale;

import standin.game.Out;

/** Stand-in for Minecraft's world border renderer: prints the border walls it draws. */
public class class_9978 {
    public void method_62322(class_12078 state, class_243 cameraPos, double viewDistanceBlocks, double farPlaneDistance) {
        Out.line("draw", String.format(Locale.ROOT, "border x %.2f..%.2f z %.2f..%.2f #%06X alpha %.2f",
                state.field_63105, state.field_63106, state.field_63107, state.field_63108,
                state.field_63109 & 0xFFFFFF, state.field_63110));
    }
}
