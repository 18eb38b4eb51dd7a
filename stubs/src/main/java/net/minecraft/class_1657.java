package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's player. */
public class class_1657 extends class_1309 {
    /** Shows a message to this player: in chat, or above the hotbar when overlay is set. */
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            Out.line("actionbar", Out.text(message));
        } else {
            class_310.method_1551().field_1705.method_1743().method_1812(message);
        }
    }
}
