package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for one row of the server's player list: profile, latency, display name, team. */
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
}
