package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's armour layer of a player renderer: draws each armour piece worn. */
public class class_970 {
    public void method_17157(class_4587 matrices, class_11659 queue, int light, class_10034 state, float limbAngle, float limbDistance) {
        for (class_1799 piece : state.standInArmor) {
            Out.line("draw", "armor " + piece);
        }
    }
}
