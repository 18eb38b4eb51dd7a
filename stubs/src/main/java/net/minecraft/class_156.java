package net.minecraft;

import java.net.URI;

import standin.game.Out;

/** Stand-in for Minecraft's utilities. */
public final class class_156 {
    private static final class_8128 OPERATING_SYSTEM = new class_8128();

    private class_156() {
    }

    public static class_8128 method_668() {
        return OPERATING_SYSTEM;
    }

    /** Stand-in for the operating system: opening a link is printed, not done. */
    public static final class class_8128 {
        public void method_673(URI uri) {
            Out.line("event", "open link " + uri);
        }
    }
}
