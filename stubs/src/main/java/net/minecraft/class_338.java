package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.game.Out;

/** Stand-in for Minecraft's chat HUD: keeps the messages that arrived, newest last. */
public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();

    /** A chat line arrives: kept and printed. */
    public void method_1812(class_2561 message) {
        messages.add(message);
        Out.line("chat", Out.text(message));
    }

    public List<class_2561> standInMessages() {
        return messages;
    }
}
