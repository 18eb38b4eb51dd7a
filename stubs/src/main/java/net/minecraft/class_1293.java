package net.minecraft;

/** Stand-in for Minecraft's status effect instance: effect, ticks left and amplifier. */
public class class_1293 {
    private final class_1294 effect;
    private int duration;
    private final int amplifier;

    public class_1293(class_1294 effect, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_1294 standInEffect() {
        return effect;
    }

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    /** Stand-in: one tick passes; false once it has run out. */
    public boolean standInTick() {
        if (duration > 0) duration--;
        return duration > 0;
    }
}
