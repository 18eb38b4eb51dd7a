package net.minecraft;

import java.io.File;

/** Stand-in for Minecraft's click event in chat. */
public interface class_2558 {
    /** Runs a command when clicked. */
    record class_10609(String command) implements class_2558 {
    }

    /** Opens a file when clicked. */
    record class_10607(File file) implements class_2558 {
    }
}
