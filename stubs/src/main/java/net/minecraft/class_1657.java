package net.minecraft;

import com.mojang.authlib.GameProfile;

import standin.game.Out;

/** Stand-in for Minecraft's player. */
public class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();
    private boolean spectator;

    public class_1657(class_638 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.standInName = profile.name();
        standInSetUuid(profile.id());
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }

    /** Stand-in: the server puts this player into spectator mode. */
    public void standInSetSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** A survival player's block reach. */
    public double method_55754() {
        return 4.5D;
    }

    /** A survival player's entity reach. */
    public double method_55755() {
        return 3.0D;
    }

    /** Shows a message to this player: in chat, or above the hotbar when overlay is set. */
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) {
            Out.line("actionbar", Out.text(message));
        } else {
            class_310.method_1551().field_1705.method_1743().method_1812(message);
        }
    }
}
