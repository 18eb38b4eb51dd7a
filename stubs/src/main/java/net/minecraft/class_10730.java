package net.minecraft;

/** Stand-in for Minecraft's cow. */
public class class_10730 extends class_1309 {
    /**
     * Box stays 0.6 by 1.8, not a cow's.
     */
    public class_10730(class_1299 type, class_638 world) {
        super(world);
        this.standInName = type.toString();
    }
}
