package net.minecraft;

/** Stand-in for a mouse click: where, which button (0 left, 1 right) and the modifier keys held (GLFW bits). */
public record class_11909(double comp_4798, double comp_4799, int standInButton, int comp_4797) {
    public int method_74245() {
        return standInButton;
    }
}
