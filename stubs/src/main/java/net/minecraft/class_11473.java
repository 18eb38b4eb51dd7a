package net.minecraft;

/** Stand-in for Minecraft's screen that shows a dialog the server sent. */
public class class_11473 extends class_437 {
    public class_11473(class_2561 title) {
        super(title);
    }
}
