package net.minecraft;

import standin.game.Out;

/** Stand-in for Minecraft's toast manager: each toast shown is printed. */
public class class_374 {
    /** Stand-in: shows a toast with a title and a description. */
    public void standInShow(class_2561 title, class_2561 description) {
        Out.line("toast", Out.text(title) + " | " + Out.text(description));
    }
}
