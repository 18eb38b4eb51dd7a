package net.minecraft;

/** Stand-in for Minecraft's chat line. */
public final class class_303 {
    private class_303() {
    }

    /** One visible row of a chat message; the bottom row of a message ends it. */
    public record class_7590(class_5481 comp_896, boolean comp_898) {
    }
}
