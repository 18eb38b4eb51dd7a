package net.minecraft;

/** Stand-in for Minecraft's block state: the stand-in world knows only air and ground. */
public record class_2680(boolean standInAir) {
    public boolean method_26215() {
        return standInAir;
    }
}
