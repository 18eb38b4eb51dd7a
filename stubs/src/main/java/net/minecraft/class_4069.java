package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's GUI element that holds others. */
public interface class_4069 extends class_364 {
    List<? extends class_364> method_25396();
}
