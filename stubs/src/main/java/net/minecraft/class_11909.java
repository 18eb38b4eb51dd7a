package net.minecraft;

/** Stand-in for Minecraft's mouse click on a screen: position, button and held modifier keys (GLFW bits). */
public record class_11909(double comp_4798, double comp_4799, int standInButton, int comp_4797) {
    public int method_74245() {
        return standInButton;
    }
}
