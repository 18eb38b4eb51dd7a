package net.minecraft;

/** Stand-in for Minecraft's player skin assets. */
public final class class_12079 {
    private class_12079() {
    }

    /** Stand-in for one texture asset: its id and the texture path. */
    public record class_10726(class_2960 standInId, class_2960 standInTexturePath) {
    }
}
