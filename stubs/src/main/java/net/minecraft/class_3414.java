package net.minecraft;

/** Stand-in for Minecraft's sound event: known by its name. */
public class class_3414 {
    private final String name;

    public class_3414(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
