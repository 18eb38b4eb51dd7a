package net.minecraft;

/** Stand-in for a mouse click: where, which button (0 left, 1 right) and the modifier keys held. */
public record class_11909(double comp_4798, double comp_4799, int standInButton, int standInModifiers) {
    public int method_74245() {
        return standInButton;
    }
}
