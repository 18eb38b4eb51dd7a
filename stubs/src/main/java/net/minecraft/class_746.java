package net.minecraft;

import com.mojang.authlib.GameProfile;

import standin.game.Out;

/** Stand-in for the player this client plays. */
public class class_746 extends class_742 {
    public class_746(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** Tells the server the abilities changed. */
    public void method_7355() {
        Out.line("sent minecraft:player_abilities", "flying=" + method_31549().field_7479);
    }
}
