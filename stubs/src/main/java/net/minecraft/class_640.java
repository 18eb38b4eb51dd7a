package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for one row of the server's player list: profile, latency, display name, team, skin. */
public class class_640 {
    private final GameProfile profile;
    private int latency;
    private class_2561 displayName;
    private class_268 team;

    public class_640(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public int method_2959() {
        return latency;
    }

    public class_2561 method_2971() {
        return displayName;
    }

    public class_268 method_2955() {
        return team;
    }

    /** The skin of this player: the default one for its profile, as its player entity has. */
    public class_8685 method_52810() {
        class_2960 texture = class_2960.method_60655("minecraft", "skins/" + profile.name());
        return class_8685.method_74884(new class_12079.class_10726(texture, texture), null, null, class_7920.field_41123);
    }
}
