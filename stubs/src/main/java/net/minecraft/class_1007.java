package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's player entity renderer. */
public class class_1007 extends class_897 {
    private final class_970 armor = new class_970();

    /** Stand-in: draws a player with the skin it looks up, then its armour layer. */
    public void standInRender(class_742 player) {
        class_10055 state = new class_10055();
        state.field_53528 = player.method_5628();
        state.standInArmor.addAll(player.standInArmor());
        class_243 pos = new class_243(player.method_23317(), player.method_23318(), player.method_23321());
        Out.line("draw", "player " + player.method_5477().getString() + " at " + pos + " skin " + player.method_52814().standInBody().standInTexturePath());
        armor.method_17157(new class_4587(), new class_11659(), 0xF000F0, state, 0.0F, 0.0F);
    }
}
