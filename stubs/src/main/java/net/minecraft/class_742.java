package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's client-side player with a skin. */
public class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** The skin drawn for this player: the default one for its profile. */
    public class_8685 method_52814() {
        class_2960 texture = class_2960.method_60655("minecraft", "skins/" + method_7334().name());
        return class_8685.method_74884(new class_12079.class_10726(texture, texture), null, null, class_7920.field_41123);
    }
}
