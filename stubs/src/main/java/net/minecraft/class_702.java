package net.minecraft;

import java.util.Locale;

import standin.game.Out;

/** Stand-in for Minecraft's particle manager: each particle added is printed. */
public class class_702 {
    public void method_3056(class_2398 type, double x, double y, double z, double vx, double vy, double vz) {
        Out.line("particle", String.format(Locale.ROOT, "%s at %.2f %.2f %.2f", type, x, y, z));
    }
}
