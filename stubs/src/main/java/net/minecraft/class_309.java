package net.minecraft;

/** Stand-in for Minecraft's keyboard handler: holds the clipboard text. */
public class class_309 {
    private String clipboard = "";

    public String method_1460() {
        return clipboard;
    }

    /** Stand-in: the clipboard now holds this text. */
    public void standInSetClipboard(String text) {
        this.clipboard = text;
    }
}
