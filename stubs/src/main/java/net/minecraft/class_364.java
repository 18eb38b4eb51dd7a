/*
 * Only click, key, character and scroll input are declared, each refusing by default, unlike
 * Minecraft's element, which also declares focus, release and drag calls.
 */
package net.minecraft;

/** Stand-in for Minecraft's GUI element: something that takes input. */
public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) {
        return false;
    }

    default boolean method_25404(class_11908 input) {
        return false;
    }

    default boolean method_25400(class_11905 input) {
        return false;
    }

    default boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }
}
