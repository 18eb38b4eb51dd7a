package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's player skin drawer: draws a player's face from its skin. */
public final class class_7532 {
    private class_7532() {
    }

    /** Prints the face drawn from the skin's body texture as a size-by-size square. */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
        Out.line("draw", "face " + textures.standInBody().standInTexturePath() + " at " + x + "," + y + " " + size + "x" + size);
    }
}
